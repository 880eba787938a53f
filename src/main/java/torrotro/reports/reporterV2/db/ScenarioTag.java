/*
 * Links a single run to a tag by their ids, as one stored row with its own id. The fields have no
 * setters, so values come only through the three-argument constructor; the no-argument one leaves
 * all three at 0.
 */
package torrotro.reports.reporterV2.db;

import org.json.JSONObject;

public class ScenarioTag implements DbEntry {
    private int id;
    private int singleRunId;
    private int tagId;

    public ScenarioTag() {
    }

    public ScenarioTag(int id, int singleRunId, int tagId) {
        this.id = id;
        this.singleRunId = singleRunId;
        this.tagId = tagId;
    }

    public int getSingleRunId() {
        return singleRunId;
    }

    public int getTagId() {
        return tagId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", id)
                .put("singleRunId", singleRunId)
                .put("tagId", tagId);
    }
}
