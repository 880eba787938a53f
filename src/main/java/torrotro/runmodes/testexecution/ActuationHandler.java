package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;

import java.util.ArrayList;
import java.util.List;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.RunOptions;
import torrotro.reports.reporterV2.SuiteExecutionReporter;

/**
 * Hands each selected event to the actuators, reporting what they did.
 * After a failure the test is in "failed test mode", and the rest of its actions are skipped.
 */
public abstract class ActuationHandler extends BProgramRunnerListenerAdapter {

    private final SuiteExecutionReporter suiteExecutionReporter;
    private final List<Actuator> actuators = new ArrayList<>();
    private boolean failedTestMode = false;

    protected ActuationHandler(SuiteExecutionReporter suiteExecutionReporter) {
        this.suiteExecutionReporter = suiteExecutionReporter;
    }

    public SuiteExecutionReporter getSuiteExecutionReporter() {
        return suiteExecutionReporter;
    }

    public void addActuator(Actuator actuator) {
        actuators.add(actuator);
    }

    public List<Actuator> getActuators() {
        return actuators;
    }

    /** Prepares the actuators for a new test. */
    public void setup(RunOptions options) {
        setFailedTestMode(false);
        for (Actuator a : actuators) {
            a.setup(options).filter(s -> s.notOk())
                    .ifPresent(s -> Main.log.warn("Setup of " + a.getClass().getSimpleName() + " failed: " + s.getRemarks()));
        }
    }

    public void clean() {
        actuators.forEach(Actuator::clean);
    }

    public boolean isFailedTestMode() {
        return failedTestMode;
    }

    public void setFailedTestMode(boolean failedTestMode) {
        this.failedTestMode = failedTestMode;
    }
}
