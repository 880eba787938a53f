/*
 * Represents a script run at suite or single-run level: its headline, script text, exit code,
 * result, captured output bytes and an optional file path. Stored rows enter through the first
 * constructor, with the result as text. New records enter through the second, with an enum and the
 * output bytes. Both constructors turn a missing result into TERMINATED, and toJson exports ids
 * and metadata but never the output bytes.
 */
package torrotro.reports.reporterV2.db;

import java.nio.file.Path;

import org.json.JSONObject;

import torrotro.reports.ExecutionResult;

public class ScriptRecordEntry implements DbEntry {
    private int id;
    /**
     * Boxed, like suiteRunId, so each can be null, as with a record built by the second
     * constructor before either is set.
     */
    private Integer singleRunId;
    private Integer suiteRunId;
    private String headline;
    private String script;
    private Integer exitCode;
    private ExecutionResult.RESULT result;
    private Path path;
    private byte[] output;

    public ScriptRecordEntry(int id, Integer suiteRunId, Integer singleRunId, String headline, String script,
                             Integer exitCode, String result) {
        this.id = id;
        this.suiteRunId = suiteRunId;
        this.singleRunId = singleRunId;
        this.headline = headline;
        this.script = script;
        this.exitCode = exitCode;
        // A null stored result maps to TERMINATED, so getResult is non-null right after
        // construction; setResult can still store null.
        this.result = result != null ? ExecutionResult.RESULT.getEnum(result) : ExecutionResult.RESULT.TERMINATED;
    }

    public ScriptRecordEntry(String headline, String script, Integer exitCode, ExecutionResult.RESULT result, byte[] output) {
        this.headline = headline;
        this.script = script;
        this.exitCode = exitCode;
        this.result = (result != null) ? result : ExecutionResult.RESULT.TERMINATED;
        this.output = output;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * This Integer overload can clear the run id to null; the int overload below always stores a
     * value.
     */
    public void setSingleRunId(Integer singleRunId) {
        this.singleRunId = singleRunId;
    }

    public Integer getSuiteRunId() {
        return suiteRunId;
    }

    public void setSuiteRunId(Integer suiteRunId) {
        this.suiteRunId = suiteRunId;
    }

    public Integer getSingleRunId() {
        return singleRunId;
    }

    public void setSingleRunId(int singleRunId) {
        this.singleRunId = singleRunId;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Integer getExitCode() {
        return exitCode;
    }

    public void setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
    }

    public ExecutionResult.RESULT getResult() {
        return result;
    }

    public void setResult(ExecutionResult.RESULT result) {
        this.result = result;
    }

    public byte[] getOutput() {
        return output;
    }

    public void setOutput(byte[] output) {
        this.output = output;
    }

    @Override
    public JSONObject toJson() {
        // org.json's put removes the key when the value is null, so a null suiteRunId,
        // singleRunId, headline, script or exitCode is simply absent from the JSON.
        JSONObject obj = new JSONObject()
                .put("id", getId())
                .put("suiteRunId", getSuiteRunId())
                .put("singleRunId", getSingleRunId())
                .put("headline", getHeadline())
                .put("script", getScript())
                .put("exitCode", getExitCode());
        // Result is written only when non-null, since setResult accepts null. Path is likewise
        // written only when set, as a normalized string.
        if (getResult() != null) {
            obj.put("result", getResult().toString());
        }
        if (getPath() != null) {
            obj.put("path", getPath().normalize().toString());
        }
        return obj;
    }
}
