/*
 * Holds one selected event of a single run as stored: its name, its data and its serialized BEvent
 * text, keyed by id and by the owning run's id. It can also carry the list of actuations recorded
 * for that event. DbTraceDecoder reads the bEvent text back into events, and toJson exports the
 * scalar fields only.
 */
package torrotro.reports.reporterV2.db;

import java.util.List;

import org.json.JSONObject;

public class EventSelectionEntry implements DbEntry {
    private int id;
    private int singleRunId;
    private String eventName;
    private String eventData;
    private String bEvent;

    /**
     * Filled separately through setActuations, so it stays null until then and is not part of
     * toJson.
     */
    private List<ExecutionRecordEntry> actuations;

    public EventSelectionEntry(int id, int singleRunId, String eventName, String eventData, String bEvent) {
        this.id = id;
        this.singleRunId = singleRunId;
        this.eventName = eventName;
        this.bEvent = bEvent;
        this.eventData = eventData;
    }

    /**
     * Leaves id and singleRunId at 0 until setId and setSingleRunId assign them.
     */
    public EventSelectionEntry(String eventName, String eventData, String bEvent) {
        this.eventName = eventName;
        this.eventData = eventData;
        this.bEvent = bEvent;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSingleRunId() {
        return singleRunId;
    }

    public void setSingleRunId(int singleRunId) {
        this.singleRunId = singleRunId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    /**
     * Holds event JSON text that DbTraceDecoder parses with JSONObject, so it must be a JSON
     * object string.
     */
    public String getbEvent() {
        return bEvent;
    }

    public void setbEvent(String bEvent) {
        this.bEvent = bEvent;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", getId())
                .put("singleRunId", getSingleRunId())
                .put("eventName", getEventName())
                .put("eventData", getEventData())
                .put("bEvent", getbEvent());
    }

    public List<ExecutionRecordEntry> getActuations() {
        return actuations;
    }

    public void setActuations(List<ExecutionRecordEntry> actuations) {
        this.actuations = actuations;
    }
}
