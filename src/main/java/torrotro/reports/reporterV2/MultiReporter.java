/*
 * Fans every reporter callback out to a list of child reporters, in the order they were added, so
 * several outputs can be driven as one reporter. It keeps no state beyond that list, so a child
 * added after a callback does not receive that callback.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.scenarios.Scenario;

public class MultiReporter extends SuiteExecutionReporter {
    /**
     * The children's lifetime is tied to this reporter: close closes each of them.
     */
    private final List<SuiteExecutionReporter> reporters = new ArrayList<>();

    public void addReporter(SuiteExecutionReporter suiteExecutionReporter) {
        this.reporters.add(suiteExecutionReporter);
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        reporters.forEach(report -> report.suiteStarted(projectName, startTime, runSource));
    }

    @Override
    public void testStarted(LocalDateTime startTime) {
        reporters.forEach(report -> report.testStarted(startTime));
    }

    @Override
    public void testStarted(LocalDateTime startTime, Scenario scenario) {
        reporters.forEach(report -> report.testStarted(startTime, scenario));
    }

    @Override
    public void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        reporters.forEach(report -> report.runScriptPerformed(headline, script, scriptOutput, exitValue, result));
    }

    @Override
    public void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        reporters.forEach(report -> report.suiteScriptPerformed(headline, script, scriptOutput, exitValue, result));
    }

    @Override
    public void setupActuator() {
        // Forwarded even though the base version is empty, so children that override it are still
        // reached.
        reporters.forEach(SuiteExecutionReporter::setupActuator);
    }

    @Override
    public void eventSelected(Scriptable scope, BEvent bEvent) {
        reporters.forEach(report -> report.eventSelected(scope, bEvent));
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator) {
        reporters.forEach(report -> report.actuationPerformed(bEvent, actuationSummary, actuator));
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
        reporters.forEach(report -> report.actuationSkipped(bEvent));
    }

    @Override
    public void eventCompleted(BEvent bEvent) {
        reporters.forEach(report -> report.eventCompleted(bEvent));
    }

    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result) {
        // Calls each child's public testCompleted rather than its impl, so every child also
        // updates its own error and failure flags. This reporter's own flags were already set by
        // the testCompleted call that led here.
        reporters.forEach(report -> report.testCompleted(startTime, endTime, result));
    }

    @Override
    public void suiteCompleted() {
        reporters.forEach(SuiteExecutionReporter::suiteCompleted);
    }

    @Override
    public void updateScenarioMetadata(String title) {
        // Reached from the inherited Scenario overload, which then sends tags through
        // updateCurrentTestTags below. Children therefore get the title and the tags as separate
        // calls, not through their own Scenario overload.
        reporters.forEach(reporter -> reporter.updateScenarioMetadata(title));
    }

    @Override
    protected void updateCurrentTestTags(List<String> tagName, String tagValue) {
        reporters.forEach(reporter -> reporter.updateCurrentTestTags(tagName, tagValue));
    }

    @Override
    public void close() {
        // Closes children in the order they were added.
        for (SuiteExecutionReporter reporter : reporters) {
            reporter.close();
        }
    }
}
