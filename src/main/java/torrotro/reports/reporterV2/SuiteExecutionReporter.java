/*
 * Base class for receivers of suite execution callbacks. Callers enter through testCompleted,
 * which records whether any test so far ended in ERROR or FAIL and then hands off to the
 * subclass's testCompletedImpl. Several hooks have empty defaults, so subclasses override only
 * what they need. updateScenarioMetadata(Scenario) splits a scenario into one title call and one
 * call per tag value.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.util.List;

import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.scenarios.Scenario;

public abstract class SuiteExecutionReporter implements Closeable {

    /**
     * Both flags are sticky: once testCompleted sets them, they stay true for the life of the
     * reporter.
     */
    protected boolean hadErrors = false;
    protected boolean hadFailures = false;

    public abstract void suiteStarted(String projectName, LocalDateTime startTime, String runSource);

    public abstract void testStarted(LocalDateTime startTime);

    public abstract void testStarted(LocalDateTime startTime, Scenario scenario);

    @SuppressWarnings("unused")
    public void setupActuator() {}

    public abstract void runScriptPerformed(
            String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result);

    public abstract void suiteScriptPerformed(
            String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result);

    public abstract void eventSelected(Scriptable scope, BEvent bEvent);

    public abstract void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator);

    public abstract void actuationSkipped(BEvent bEvent);

    @SuppressWarnings("unused")
    public void eventCompleted(BEvent bEvent) {}

    public void testCompleted(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result) {
        hadErrors = hadErrors || result.getType().equals(ExecutionResult.RESULT.ERROR);
        hadFailures = hadFailures || result.getType().equals(ExecutionResult.RESULT.FAIL);

        // The flags are set before the subclass runs, so they still reflect this result if
        // testCompletedImpl throws.
        testCompletedImpl(startTime, endTime, result);
    }

    protected abstract void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result);

    @SuppressWarnings("unused")
    public void suiteCompleted() {}

    @Override public void close() {}

    public boolean isHadErrors() {
        return hadErrors;
    }

    public boolean isHadFailures() {
        return hadFailures;
    }

    public void updateScenarioMetadata(Scenario scenario) {
        updateScenarioMetadata(scenario.getTitle());
        // Each key is a list of tag names, and one call is made per value, so a key with values x
        // and y gives two calls with the same key.
        scenario.getTagIndex().forEach((tagName, tagValues) ->
                tagValues.forEach(value -> updateCurrentTestTags(tagName, value))
        );
    }

    protected abstract void updateScenarioMetadata(String title);

    protected abstract void updateCurrentTestTags(List<String> tagName, String tagValue);
}
