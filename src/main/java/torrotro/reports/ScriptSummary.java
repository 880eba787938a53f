/*
 * Records the outcome of running one script: a headline, the script text, its raw output bytes and
 * its exit code, while the ExecutionResult is stored by the ExecutionSummary parent. Equality and
 * hashing cover all five values, and both compare and hash the output array by its bytes, not by
 * reference.
 */
package torrotro.reports;

import java.util.Arrays;
import java.util.Objects;

public class ScriptSummary extends ExecutionSummary {

    private String headline;
    private String script;
    private byte[] scriptOutput;
    private int exitCode;

    public ScriptSummary(String headline, String script, byte[] scriptOutput, int exitCode, ExecutionResult result){
        super(result);
        this.headline = headline;
        this.script = script;
        this.scriptOutput = scriptOutput;
        this.exitCode = exitCode;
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

    public byte[] getScriptOutput() {
        return scriptOutput;
    }

    public void setScriptOutput(byte[] scriptOutput) {
        this.scriptOutput = scriptOutput;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScriptSummary record = (ScriptSummary) o;
        // Compares the output bytes element by element, together with the parent's result and the
        // exit code.
        return getHeadline().equals(record.getHeadline()) &&
                getScript().equals(record.getScript()) &&
                Arrays.equals(getScriptOutput(), record.getScriptOutput()) &&
                getResult().equals(record.getResult()) &&
                getExitCode() == record.getExitCode();
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode makes byte-identical outputs hash alike, which keeps the hash consistent
        // with equals.
        return Objects.hash(getHeadline(), getScript(), Arrays.hashCode(getScriptOutput()), getResult(), getExitCode());
    }
}
