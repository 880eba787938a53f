/*
 * Represents one run within a suite as stored: start time, duration, result and its description,
 * title, and a tag index that maps lists of strings to lists of strings. It can also hold the
 * run's events and script records. The three constructors match a stored row, a finished run given
 * start and end times, and a run that has only started. Null event and script lists read as empty,
 * and toJson exports run metadata but not events or scripts.
 */
package torrotro.reports.reporterV2.db;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONObject;

import torrotro.reports.ExecutionResult;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.util.DateTimeUtils;

public class SingleRunEntry implements DbEntry {
    private int id;
    private int suiteRunId;
    private LocalDateTime startTime;
    private Duration duration;
    private ExecutionResult.RESULT result;
    private String descriptionResult;
    private List<ScriptRecordEntry> scriptsRecord;
    private List<EventSelectionEntry> events;
    private String title;
    /**
     * Starts as an empty map, so getTagIndex returns null only after setTagIndex is given null.
     */
    private Map<List<String>, List<String>> tagIndex = new HashMap<>();

    public SingleRunEntry(int id, int suiteRunId, LocalDateTime startTime, Duration duration,
                          String result, String descriptionResult, String title) {
        this.id = id;
        this.suiteRunId = suiteRunId;
        this.startTime = startTime;
        this.duration = duration;
        // A null stored result becomes TERMINATED; any other text is mapped through getEnum.
        this.result = result != null ? ExecutionResult.RESULT.getEnum(result) : ExecutionResult.RESULT.TERMINATED;
        this.descriptionResult = descriptionResult;
        this.title = title;
    }

    public SingleRunEntry(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult.RESULT result, String descriptionResult) {
        this.startTime = startTime;
        // Derived from the two timestamps: a start of 10:00:00 and an end of 10:00:05 give PT5S,
        // and an end before the start gives a negative duration.
        this.duration = calcDuration(startTime, endTime);
        this.result = result;
        this.descriptionResult = descriptionResult;
    }

    /**
     * Leaves duration, result, ids and title unset; the setters can fill them.
     */
    public SingleRunEntry(LocalDateTime startTime) {
        //Default creation of SingleRunEntry only with start time
        this.startTime = startTime;
    }


    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSuiteRunId() {
        return suiteRunId;
    }

    public void setSuiteRunId(int suiteRunId) {
        this.suiteRunId = suiteRunId;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public ExecutionResult.RESULT getResult() {
        return result;
    }

    public void setResult(ExecutionResult.RESULT result) {
        this.result = result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Null is ignored, so a title once set can't be cleared through this setter.
        if (title != null) {
            this.title = title;
        }
    }

    public Map<List<String>, List<String>> getTagIndex() {
        return tagIndex;
    }

    public void setTagIndex(Map<List<String>, List<String>> tagIndex) {
        this.tagIndex = tagIndex;
    }

    /**
     * Replaces the whole index: null resets it to an empty map, and any other value is decoded by
     * JsonTraceCodecUtils.jsonToMap.
     */
    public void setTags(String json) {
        if (json == null) {
            tagIndex = new HashMap<>();
            return;
        }
        tagIndex = JsonTraceCodecUtils.jsonToMap(json);
    }

    @Nullable
    public String getDescriptionResult() {
        return descriptionResult;
    }

    /**
     * Counts the loaded events and returns 0 when no list was set.
     */
    public int eventCount() {
        return events != null ? events.size() : 0;
    }

    private Duration calcDuration(LocalDateTime startTime, LocalDateTime endTime) {
        return Duration.between(startTime, endTime);
    }

    @Override
    public JSONObject toJson() {
        // The tag index is written under the key TagIndex, with a capital T, so renaming the key
        // changes the exported JSON.
        JSONObject obj = new JSONObject()
                .put("id", getId())
                .put("suiteRunId", getSuiteRunId())
                .put("startTime", DateTimeUtils.format(startTime))
                .put("title", title)
                .put("TagIndex", JsonTraceCodecUtils.mapToJson(tagIndex))
                .put("duration", DateTimeUtils.format(getDuration()));

        if (getResult() != null) {
            obj.put("result", getResult().toString());
        }
        return obj;
    }

    public List<EventSelectionEntry> getEvents() {
        return events != null ? events : Collections.emptyList();
    }

    public void setEvents(List<EventSelectionEntry> events) {
        this.events = events;
    }

    public List<ScriptRecordEntry> getScriptsRecord() {
        return scriptsRecord != null ? scriptsRecord : Collections.emptyList();
    }

    public void setScriptsRecord(List<ScriptRecordEntry> scriptsRecord) {
        this.scriptsRecord = scriptsRecord;
    }
}
