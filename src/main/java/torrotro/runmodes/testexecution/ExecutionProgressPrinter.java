/*
 * Logs BPjs runner lifecycle milestones: start, each super-step, end, halt, failed assertions and
 * b-thread additions, removals and completions, at fine, info or warn level. Selected events are
 * not logged. Runner errors are logged and then rethrown.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import torrotro.Main;

public class ExecutionProgressPrinter implements BProgramRunnerListener {
    @Override
    public void starting(BProgram bprog) {
        Main.log.fine("B-program starting");
    }

    @Override
    public void started(BProgram bp) {
        Main.log.info("B-program started");
    }

    @Override
    public void superstepDone(BProgram bp) {
        Main.log.info("Super-step done");
    }

    @Override
    public void ended(BProgram bp) {
        Main.log.fine("B-program ended");
    }

    @Override
    public void assertionFailed(BProgram bp, SafetyViolationTag theFailedAssertion) {
        Main.log.info("Assertion failed: " + theFailedAssertion.getMessage());
    }

    @Override
    public void bthreadAdded(BProgram bp, BThreadSyncSnapshot theBThread) {
        Main.log.fine("Added b-thread: " + theBThread.getName());
    }

    @Override
    public void bthreadRemoved(BProgram bp, BThreadSyncSnapshot theBThread) {
        Main.log.fine("Removed b-thread: " + theBThread.getName());
    }

    @Override
    public void bthreadDone(BProgram bp, BThreadSyncSnapshot theBThread) {
        Main.log.fine("Completed b-thread: " + theBThread.getName());
    }

    /**
     * No-op; event selection produces no log line from this listener.
     */
    @Override
    public void eventSelected(BProgram bp, BEvent theEvent) {

    }

    /**
     * Logs the message and the full error, then rethrows it wrapped as a RuntimeException labeled
     * "Test Fail", so a runner error leaves this listener call as an exception instead of being
     * only logged.
     */
    @Override
    public void error(BProgram bp, Exception ex) {
        Main.log.error(ex.getMessage());
        Main.log.logError(ex);
        throw new RuntimeException("Test Fail", ex);
    }

    @Override
    public void halted(BProgram bp) {
        Main.log.warn("B-program halted");
    }
}
