/*
 * Logs reporter callbacks through Main.log and counts test results by type. Most messages go out
 * at fine level, while event selections and the final tally go out at info. The tally lives in a
 * static map that every instance shares and nothing here clears. Each testCompletedImpl call adds
 * to it, and suiteCompleted reports everything counted in the process so far.
 */
package torrotro.reports.reporterV2;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationSummary;
import torrotro.reports.ExecutionResult;
import torrotro.scenarios.Scenario;

public class LogReporter extends SuiteExecutionReporter {

    /**
     * Maps each result type to the number of completed tests with that type; types never seen have
     * no key.
     */
    public static final Map<ExecutionResult.RESULT, Integer> allResult = new HashMap<>();

    public static void increaseResult(ExecutionResult.RESULT result) {
        int resultCounter = allResult.getOrDefault(result, 0) + 1;
        allResult.put(result, resultCounter);
    }

    public static int getResultCount(ExecutionResult.RESULT result) {
        return allResult.getOrDefault(result, 0);
    }


    @Override public void suiteStarted(String projectName, LocalDateTime startTime, String runSource) {
        Main.log.fine("Suite Started");
    }

    @Override public void testStarted(LocalDateTime startTime) {
        Main.log.fine("Scenario Started");
    }

    @Override public void testStarted(LocalDateTime startTime, Scenario scenario) {
        Main.log.fine("\"" + scenario.getTitle() + "\"" + " Scenario Started");
    }

    @Override public void runScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        Main.log.fine("Run script \"" + script + "\"" + ": " + result.getType());
    }

    @Override public void suiteScriptPerformed(String headline, String script, byte[] scriptOutput, int exitValue, ExecutionResult result) {
        Main.log.fine("Suite script \"" + script + "\"" + ": " + result.getType());
    }

    @Override public void eventSelected(Scriptable scope, BEvent bEvent) {
        Main.log.info("Selected: " + Main.log.event(bEvent));
    }

    @Override public void actuationPerformed(BEvent bEvent, ActuationSummary actuationSummary, Actuator actuator) {
        ExecutionResult result = actuationSummary.getResult();
        Main.log.fine("Actuator "+actuator.getClass().getSimpleName()+": "+result);
    }

    @Override public void actuationSkipped(BEvent bEvent) {
        Main.log.fine("Skipped BEvent actuation");
    }

    @Override
    public void eventCompleted(BEvent bEvent) {
        Main.log.fine("Event handling completed");

    }

    @Override
    public void testCompletedImpl(LocalDateTime startTime, LocalDateTime endTime, ExecutionResult result) {
        Main.log.fine("Test Completed");
        increaseResult(result.getType());
    }

    @Override
    public void suiteCompleted() {
        Main.log.fine("Suite Completed");
        StringBuilder allResultString = new StringBuilder();
        // The single-line form is used only when exactly one test has completed in total. Two
        // successes give one key with value 2, so they take the per-type branch below.
        if (singleRun()) {
            // toArray()[0] is the lone key, since singleRun requires exactly one.
            allResultString.append("Test Result: "); allResultString.append(allResult.keySet().toArray()[0]);
        } else {
            allResultString.append("Tests Result: ");
            // Only SUCCESS, OK, FAIL and ERROR are printed; other types such as SKIP are counted
            // but left out of this line.
            allResultString.append(ExecutionResult.RESULT.SUCCESS).append(": ").append(getResultCount(ExecutionResult.RESULT.SUCCESS)).append(", ");
            allResultString.append(ExecutionResult.RESULT.OK).append(": ").append(getResultCount(ExecutionResult.RESULT.OK)).append(", ");
            allResultString.append(ExecutionResult.RESULT.FAIL).append(": ").append(getResultCount(ExecutionResult.RESULT.FAIL)).append(", ");
            allResultString.append(ExecutionResult.RESULT.ERROR).append(": ").append(getResultCount(ExecutionResult.RESULT.ERROR));
        }

        // Nothing is logged when no test has completed.
        if (allResult.size() > 0 ) {
            Main.log.info(allResultString.toString());
        }
    }

    /**
     * Titles and tags are not logged.
     */
    @Override
    protected void updateScenarioMetadata(String title) {

    }

    @Override
    protected void updateCurrentTestTags(List<String> tagName, String tagValue) {

    }

    /**
     * True when the map has one key whose count is 1, that is, exactly one completed test.
     */
    private boolean singleRun() {
        return allResult.size() == 1 && allResult.containsValue(1);
    }
}
