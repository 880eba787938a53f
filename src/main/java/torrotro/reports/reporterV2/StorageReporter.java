/*
 * Persists a suite run through a SQLite-backed StorageDriver. Suite and run starts become new
 * entries; scripts, selected events and actuation outcomes become records; and test completion
 * ends the run. Each callback builds one entry object and hands it to the driver. No suite or run
 * id is kept here, so the driver decides which suite or run a record belongs to.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.reports.reporterV2.db.EventSelectionEntry;
import torrotro.reports.reporterV2.db.ExecutionRecordEntry;
import torrotro.reports.reporterV2.db.ScriptRecordEntry;
import torrotro.reports.reporterV2.db.SingleRunEntry;
import torrotro.reports.reporterV2.db.SqliteStorageDriver;
import torrotro.reports.reporterV2.db.StorageDriver;
import torrotro.reports.reporterV2.db.SuiteRunEntry;
import torrotro.runsourceio.JsonTraceCodecUtils;
import torrotro.scenarios.Scenario;

public class StorageReporter extends SuiteExecutionReporter {
    private final StorageDriver storageDriver;

    public StorageReporter(RunOptions opts) throws TorrotroException {
        // Building the driver from the run options may fail with TorrotroException, which the
        // constructor passes on.
        storageDriver = new SqliteStorageDriver(opts);
    }

    public void addListener(SuiteIdListener listener) {
        this.storageDriver.addListener(listener);
    }

    @Override
    public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        SuiteRunEntry suite = new SuiteRunEntry(projectName, startTime, runSource);
        storageDriver.addSuite(suite);
    }

    @Override
    public void testStarted(LocalDateTime startTime) {
        SingleRunEntry test = new SingleRunEntry(startTime);
        storageDriver.addRun(test);
    }

    @Override
    public void testStarted(LocalDateTime startTime, Scenario scenario) {
        // Same as the overload above, except that the run is titled with the scenario's title.
        SingleRunEntry test = new SingleRunEntry(startTime);
        test.setTitle(scenario.getTitle());
        storageDriver.addRun(test);
    }

    @Override
    public void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        // Only the result type is stored, not the result message. Suite scripts below use the same
        // record shape but go to a different driver method.
        ScriptRecordEntry scriptRecordEntry = new ScriptRecordEntry(headline, script, exitValue, result.getType(), scriptOutput);
        storageDriver.addSingleRunScript(scriptRecordEntry);
    }

    @Override
    public void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        ScriptRecordEntry scriptRecordEntry = new ScriptRecordEntry(headline, script, exitValue, result.getType(), scriptOutput);
        storageDriver.addSuiteScript(scriptRecordEntry);
    }

    @Override
    public void eventSelected(Scriptable scope, BEvent bEvent) {
        // The event data is stored twice: once on its own as JSON, and again inside the full event
        // JSON built with the scope.
        String data = JsonTraceCodecUtils.getJsonUsingJavascript(bEvent.getData());
        JSONObject json = JsonTraceCodecUtils.eventToJson(bEvent, scope);
        Object hidden = json.optQuery("/data/hidden");
        // The JSON pointer lookup gives an event whose data has hidden true a top-level "hidden":
        // true, and a missing value gives false. A value that is present must be a Boolean, or the
        // cast throws.
        json.put("hidden", hidden != null && (boolean) hidden);
        EventSelectionEntry event = new EventSelectionEntry(bEvent.getName(), data, json.toString());
        storageDriver.addEvent(event);
    }

    @Override
    public void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator) {
        String actuatorName = actuator.getClass().getSimpleName();
        ExecutionResult executionResult = actuationSummary.getResult();
        ExecutionResult.RESULT result = executionResult.getType();
        String remarks = actuationSummary.getRemarks();
        // The record keeps the actuator's simple class name, the result type, the summary remarks
        // and the result message.
        ExecutionRecordEntry executionResultEntry = new ExecutionRecordEntry(actuatorName, result, remarks, executionResult.getMessage());
        storageDriver.actuationPerformed(executionResultEntry);

        if (!actuationSummary.getArtifacts().isEmpty()) {
            actuationSummary.getArtifacts().forEach(storageDriver::addLoggedArtifacts);
        }
    }

    @Override
    public void actuationSkipped(BEvent bEvent) {
        ExecutionResult executionResult = ExecutionResult.SKIPPED;
        ExecutionResult.RESULT result = executionResult.getType();
        // A skipped actuation is stored with an empty actuator name, the SKIPPED type, a fixed
        // remark and no message.
        ExecutionRecordEntry executionRecordEntry = new ExecutionRecordEntry("", result, "Skip actuation");
        storageDriver.actuationPerformed(executionRecordEntry);
    }

    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result) {
        // A fresh entry carrying start, end, type and message is passed to endRun; the entry made
        // in testStarted is not reused.
        SingleRunEntry test = new SingleRunEntry(startTime, endTime, result.getType(), result.getMessage());
        storageDriver.endRun(test);
    }

    @Override
    public void updateScenarioMetadata(String title) {
        storageDriver.updateRunTitle(title);
    }

    @Override
    protected void updateCurrentTestTags(List<String> tagName, String tagValue) {
        // Called once per tag value, because the base class expands each tag's values.
        storageDriver.updateRunTags(tagName, tagValue);
    }

    @Override
    public void close() {
        storageDriver.close();
    }
}
