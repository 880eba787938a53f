/*
 * Records one actuator's execution for a selected event: the actuator name, a result from
 * ExecutionResult.RESULT, remarks and a problem description, linked to its event row by
 * eventSelectionId. Stored rows come in through the constructor that takes the result as text. New
 * records use the enum constructors and get their ids through the setters. Artifacts logged during
 * the execution can be attached through artifactsEntries.
 */
package torrotro.reports.reporterV2.db;

import java.util.List;

import org.json.JSONObject;

import torrotro.reports.ExecutionResult;

public class ExecutionRecordEntry implements DbEntry {

    private int id;
    private int eventSelectionId;
    private String actuatorName;
    private ExecutionResult.RESULT result;
    private String executionProblemDescription;
    private String remarks;
    /**
     * Not written by toJson; it is attached only through setArtifactsEntries and stays null until
     * then.
     */
    private List<LoggedArtifactsEntry> artifactsEntries;

    /**
     * Delegates to the four-argument constructor with remarks set to the empty string. There the
     * problem description is the last argument, so the argument positions shift by one.
     */
    public ExecutionRecordEntry(String actuatorName, ExecutionResult.RESULT result, String executionProblemDescription) {
        this(actuatorName, result, "", executionProblemDescription);
    }

    public ExecutionRecordEntry(int id, int eventSelectionId, String actuatorName, String result,
            String remarks, String executionProblemDescription) {
        this.id = id;
        this.eventSelectionId = eventSelectionId;
        this.actuatorName = actuatorName;
        this.result = ExecutionResult.RESULT.getEnum(result);
        this.remarks = remarks;
        this.executionProblemDescription = executionProblemDescription;
    }

    /**
     * Leaves id and eventSelectionId at 0 until setId and setEventSelectionId are called.
     */
    public ExecutionRecordEntry(String actuatorName, ExecutionResult.RESULT result, String remarks,
            String executionProblemDescription) {
        this.actuatorName = actuatorName;
        this.result = result;
        this.remarks = remarks;
        this.executionProblemDescription = executionProblemDescription;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventSelectionId() {
        return eventSelectionId;
    }

    public void setEventSelectionId(int eventSelectionId) {
        this.eventSelectionId = eventSelectionId;
    }

    public String getActuatorName() {
        return actuatorName;
    }

    public void setActuatorName(String actuatorName) {
        this.actuatorName = actuatorName;
    }

    public ExecutionResult.RESULT getResult() {
        return result;
    }

    public void setResult(ExecutionResult.RESULT result) {
        this.result = result;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getExecutionProblemDescription() {
        return executionProblemDescription;
    }

    public void setExecutionProblemDescription(String executionProblemDescription) {
        this.executionProblemDescription = executionProblemDescription;
    }

    /**
     * Puts the enum itself under result rather than its toString, unlike the other entries'
     * toJson, and leaves artifactsEntries out.
     */
    @Override
    public JSONObject toJson() {
        return new JSONObject()
                .put("id", getId())
                .put("eventSelectionId", getEventSelectionId())
                .put("actuatorName", getActuatorName())
                .put("result", getResult())
                .put("remarks", getRemarks())
                .put("executionProblemDescription", getExecutionProblemDescription());
    }

    public List<LoggedArtifactsEntry> getArtifactsEntries() {
        return artifactsEntries;
    }

    public void setArtifactsEntries(List<LoggedArtifactsEntry> artifactsEntries) {
        this.artifactsEntries = artifactsEntries;
    }
}
