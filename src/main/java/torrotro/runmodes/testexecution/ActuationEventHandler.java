/*
 * Handles each event the b-program selects by reporting it, then either running every actuator on
 * it or, once a failure has been recorded, skipping actuation. The event is first evaluated by the
 * current runtime-values manager, except in fail mode outside dev mode. A not-ok summary from any
 * actuator, or an exception while handling, fails the test through the execution mode and switches
 * on fail mode, which later calls read through isFailedTestMode. In dev mode, fail mode pauses for
 * console input and then resumes actuation. Every event ends with an eventCompleted report.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.mozilla.javascript.WrappedException;

import torrotro.AdaptiveOut;
import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.bprogram.StopActuationException;
import torrotro.configs.Config;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.reports.ActuationSummary;
import torrotro.reports.reporterV2.SuiteExecutionReporter;
import torrotro.runmodes.TestExecutionMode;

public class ActuationEventHandler extends ActuationHandler {
    private final TestExecutionMode testExecutionMode;
    /**
     * Keeps the fail-mode notice to one log line per handler instance instead of one per skipped
     * event.
     */
    private boolean isFailModeMessagePrinted = false;

    public ActuationEventHandler(SuiteExecutionReporter suiteExecutionReporter, TestExecutionMode testExecutionMode) {
        super(suiteExecutionReporter);
        this.testExecutionMode = testExecutionMode;
    }

    @Override
    public void eventSelected(BProgram bProgram, BEvent bEvent) {
        boolean devMode = Main.options.get(Config.Keys.DEV_MODE, boolean.class);
        // In fail mode without dev mode the raw event is reported and skipped, so no evaluation is
        // done for it; in all other cases the evaluated event is both reported and actuated.
        BEvent ebEvent = isFailedTestMode() && !devMode ? bEvent : RuntimeValuesManager.getCurrent().evaluate(bEvent);
        this.getSuiteExecutionReporter().eventSelected(bProgram.getGlobalScope(), ebEvent);
        ActuationSummary failedActuation = null;
        try {
            // Dev mode blocks on one line of standard input, then clears fail mode so this event
            // and later ones are actuated again.
            if (devMode && isFailedTestMode()) {
                Main.log.info("Dev-Mode: Test execution paused. Press <enter> to continue.");
                Scanner scanner = new Scanner(System.in);
                scanner.nextLine();
                setFailedTestMode(false);
            }
            if (isFailedTestMode()) {
                if (!isFailModeMessagePrinted) {
                    Main.log.info("Test Fail Mode, skipping actuation");
                    isFailModeMessagePrinted = true;
                }
                this.getSuiteExecutionReporter().actuationSkipped(ebEvent);
            } else {
                // Every actuator runs, even after an earlier one returns a failure, and each
                // present summary is reported as it arrives; collect forces the lazy map so all
                // actuators run before findFailures looks at the list.
                List<Optional<ActuationSummary>> results = getActuators().stream().map(actuator -> {
                    Optional<ActuationSummary> actuatorRecord = safeActuate(bProgram, ebEvent, actuator);
                    actuatorRecord.ifPresent(executionResult -> this.getSuiteExecutionReporter().actuationPerformed(ebEvent, executionResult, actuator));
                    return actuatorRecord;
                }).collect(Collectors.toList());
                failedActuation = findFailures(results);
            }
        } catch (Exception e) {
            // Any exception from actuation or reporting becomes an error summary, so the finally
            // block fails the test the same way as an actuator failure.
            failedActuation = ActuationSummary.error(e);
        } finally {
            // Runs on success and on exception alike, so eventCompleted is reported for every
            // event that reached the try block.
            if (failedActuation != null) {
                Main.log.warn(String.format("%s: %s.", failedActuation.getResult().getType(), failedActuation.getResult().getMessage()));
                Main.log.boldLog(AdaptiveOut.Level.Warn, "Switching to test fail mode.");
                testExecutionMode.failTest(failedActuation);
                setFailedTestMode(true);
            }
            this.getSuiteExecutionReporter().eventCompleted(ebEvent);
        }
    }



    /**
     * A StopActuationException, thrown directly or wrapped by Rhino in a WrappedException, yields
     * the summary it carries; any other wrapped exception becomes an error summary, and other
     * runtime exceptions reach the catch in eventSelected.
     */
    private static Optional<ActuationSummary> safeActuate(BProgram bProgram, BEvent ebEvent, Actuator actuator) {
        Optional<ActuationSummary> actuatorRecord;
        try {
            actuatorRecord = actuator.actuate(bProgram, ebEvent);
        } catch (WrappedException e) {
            if (e.getWrappedException() instanceof StopActuationException) {
                StopActuationException stopActuationException = (StopActuationException) e.getWrappedException();
                actuatorRecord = Optional.of(stopActuationException.getActuationSummary());
            } else {
                actuatorRecord = Optional.of(ActuationSummary.error(e));
            }
        } catch (StopActuationException e) {
            actuatorRecord = Optional.of(e.getActuationSummary());
        }
        return actuatorRecord;
    }

    /**
     * Empty results are skipped and the first not-ok summary wins; for example [empty, ok, A
     * notOk, B notOk] gives A. Null means no failure, which eventSelected treats as success.
     */
    private ActuationSummary findFailures(List<Optional<ActuationSummary>> results) {
        return results.stream().filter(Optional::isPresent).map(Optional::get).filter(ActuationSummary::notOk).findFirst().orElse(null);
    }

}
