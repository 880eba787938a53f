/*
 * Holds an ordered list of events as a scenario, with an optional title and a tag index from
 * slash-separated key paths to collected value segments; equality and hashing look only at the
 * events.
 */
package torrotro.scenarios;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scenario {
    private String title;

    /**
     * Keys are key paths split on "/"; values from repeated tags under one key are appended, and
     * duplicates are kept.
     */
    private final Map<List<String>, List<String>> tagIndex = new HashMap<>();

    private final List<BEvent> events;

    public Scenario(List<BEvent> someEvents) {
        // The list is kept as given, not copied, so later changes to it change equals, hashCode
        // and getSize.
        events = someEvents;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Map<List<String>, List<String>> getTagIndex() {
        return tagIndex;
    }

    public void addTag(String key, String value) {
        String[] keySplit = key.split("/");
        String[] valueSplit = value.split("/");
        addTags(keySplit, valueSplit);
    }

    public void addTag(String value) {
        String[] valueSplit = value.split("/");
        // A tag without a key is filed under the empty key list.
        addTags(new String[0], valueSplit);
    }

    private void addTags(String[] keySplit, String[] valueSplit) {
        List<String> keyList = new ArrayList<>(Arrays.asList(keySplit));
        List<String> valueList = new ArrayList<>(Arrays.asList(valueSplit));
        // Example: addTag("a/b", "x/y") then addTag("a/b", "z") leaves [a, b] mapped to [x, y, z].
        tagIndex.computeIfAbsent(keyList, k -> new ArrayList<>()).addAll(valueList);
    }

    public List<BEvent> getEvents() {
        return events;
    }

    public int getSize() {
        return events.size();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Scenario)) {
            return false;
        }

        if (((Scenario)other).getEvents().size() != this.getEvents().size()) {
            return false;
        }

        return this.getEvents().equals(((Scenario)other).getEvents());
    }

    @Override
    public int hashCode() {
        // Sums the element hashes, wrapping on overflow; equal event lists give equal sums, and
        // reordered lists also collide.
        return getEvents().stream()
                .map(BEvent::hashCode)
                .reduce(0, Integer::sum);
    }
}
