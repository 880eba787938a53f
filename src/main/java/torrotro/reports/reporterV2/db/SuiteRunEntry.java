/*
 * Represents one suite run as stored: project name, start time and run source, keyed by id, with
 * suite-level script records that can be attached. toJson exports these fields and nests each
 * script record's own JSON under scriptsRecord.
 */
package torrotro.reports.reporterV2.db;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import torrotro.util.DateTimeUtils;

public class SuiteRunEntry implements DbEntry {
    private int id;
    private String projectName;
    private LocalDateTime startTime;
    private String runSource;
    private List<ScriptRecordEntry> scriptsRecord;

    public SuiteRunEntry(int id, String projectName, LocalDateTime startTime, String runSource) {
        this.id = id;
        this.projectName = projectName;
        this.startTime = startTime;
        this.runSource = runSource;
    }
    /**
     * For a new suite, id stays 0 until setId assigns it.
     */
    public SuiteRunEntry(String projectName, LocalDateTime startTime, String runSource) {
        this.projectName = projectName;
        this.startTime = startTime;
        this.runSource = runSource;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public String getRunSource() {
        return runSource;
    }

    public void setRunSource(String runSource) {
        this.runSource = runSource;
    }

    /**
     * A null list reads as an immutable empty list, so callers can iterate without a null check
     * but can't add to the result.
     */
    public List<ScriptRecordEntry> getScriptsRecord() {
        return Optional.ofNullable(scriptsRecord).orElse(List.of());
    }

    public void setScriptsRecord(List<ScriptRecordEntry> scriptsRecord) {
        this.scriptsRecord = scriptsRecord;
    }

    @Override
    public JSONObject toJson() {
        // scriptsRecord is always present in the output, as an empty array when no scripts are
        // attached, and startTime is formatted by DateTimeUtils.
        return new JSONObject()
                .put("id", getId())
                .put("projectName", getProjectName())
                .put("startTime", DateTimeUtils.format(startTime))
                .put("runSource", getRunSource())
                .put("scriptsRecord", new JSONArray(getScriptsRecord().stream().map(ScriptRecordEntry::toJson).toArray()));
    }


}
