/*
 * Fills a queue and a counter that the caller supplies, and so shares them with it. enqueue keeps,
 * in trace order, only the nodes that carry an event, and blocks until the queue has room.
 */
package torrotro.runmodes;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import torrotro.scenarios.Scenario;

/**
 * Turns execution traces into {@link Scenario}s, adds them to a queue and counts each one added.
 */
class TraceEnqueuer {
    private final AtomicInteger counter;
    private final BlockingQueue<Scenario> queue;

    public TraceEnqueuer(AtomicInteger counter, BlockingQueue<Scenario> queue) {
        this.counter = counter;
        this.queue = queue;
    }

    public void enqueue(ExecutionTrace t) {
        List<BEvent> allEvents = t.getNodes().stream()
            .map(n -> n.getEvent().orElse(null))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        Scenario trace = new Scenario(allEvents);

        // The count goes up before the put, so a trace whose put is interrupted is still counted.
        counter.incrementAndGet();
        try {
            queue.put(trace);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked, so that callers further up
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while queueing a trace", e);
        }
    }
}
