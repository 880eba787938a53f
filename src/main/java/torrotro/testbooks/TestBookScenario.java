// SKELETON
package torrotro.testbooks;

/**
 * A test of a test book: title, tags, steps and an optional violation. Published to JS as TEST_SCENARIO.
 */
public class TestBookScenario {

    public void setTitle(String title) {
        throw new UnsupportedOperationException("not yet");
    }

    public void setViolationMessage(String message) {
        throw new UnsupportedOperationException("not yet");
    }

    public void addTag(String tag) {
        throw new UnsupportedOperationException("not yet");
    }

    public void addElement(StepElement element) {
        throw new UnsupportedOperationException("not yet");
    }

    public void generateHeaderTablesFromTags() {
        throw new UnsupportedOperationException("not yet");
    }
}
