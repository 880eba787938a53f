/*
 * Counts the events the runner selects and halts the runner once the count reaches the configured
 * maximum, logging how the limit can be raised by run parameter or configuration key.
 */
package torrotro.runmodes.testexecution;

import il.ac.bgu.cs.bp.bpjs.execution.BProgramRunner;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListenerAdapter;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.concurrent.atomic.AtomicInteger;

import torrotro.Main;
import torrotro.configs.Config;

public class LimitEventNumberListener extends BProgramRunnerListenerAdapter {
    private final Integer maxDepth;
    private final BProgramRunner runner;
    /**
     * Atomic counter, starting at zero, shared by all eventSelected calls on this listener.
     */
    private final AtomicInteger currentDepth = new AtomicInteger(0);

    public LimitEventNumberListener(int maxDepth, BProgramRunner runner) {
        this.maxDepth = maxDepth;
        this.runner = runner;
    }

    @Override
    public void eventSelected(BProgram bp, BEvent theEvent) {
        // The count is incremented before the check, so with maxDepth 3 the halt comes on the
        // third selected event; a maxDepth of 0 or 1 halts on the first.
        if (currentDepth.incrementAndGet() >= maxDepth) {
            Main.log.info("Stopping test scenario after hitting max depth limit of " + maxDepth + ". To increase maximum depth, use --max-depth run parameter, or the " + Config.Keys.MAX_DEPTH.getLabel() + " configuration key");
            runner.halt();
        }
    }
}
