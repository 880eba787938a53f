package torrotro.testbooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import torrotro.scenarios.Scenario;
import torrotro.scenarios.ScenarioTag;

/**
 * A test as described in a test book: a title, tags, and steps. Published to the
 * book generator JavaScript code as TEST_SCENARIO.
 */
public class TestBookScenario extends Scenario {
    private final List<StepElement> elements = new ArrayList<>();
    private final Map<String, List<ScenarioTag>> headerTables = new TreeMap<>();
    private String violationMessage;

    public TestBookScenario() {
        super(new ArrayList<>());
    }

    public void addElement(StepElement element) {
        elements.add(element);
    }

    public void addStep(String title, String text) {
        addElement(new StepElement(title, text));
    }

    public List<StepElement> getElements() {
        return elements;
    }

    public String getViolationMessage() {
        return violationMessage;
    }

    public void setViolationMessage(String violationMessage) {
        this.violationMessage = violationMessage;
    }

    /**
     * Groups the tags into tables: hierarchical tags ("a/b") by the first part of their key,
     * the others into the table named "".
     */
    public void generateHeaderTablesFromTags() {
        headerTables.clear();
        getTagIndex().forEach((key, value) -> {
            ScenarioTag tag = new ScenarioTag(key, String.join("/", value));
            String table = tag.getLevel() < 2 ? "" : key.get(0);
            headerTables.computeIfAbsent(table, t -> new ArrayList<>()).add(tag);
        });
        headerTables.values().forEach(rows -> rows.sort(null));
    }

    public Map<String, List<ScenarioTag>> getHeaderTables() {
        return headerTables;
    }
}
