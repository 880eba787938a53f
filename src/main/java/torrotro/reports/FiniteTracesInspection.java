package torrotro.reports;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.VerificationResult;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SyncStatement;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSets;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;

/**
 * Inspection that counts finite traces: traces whose last state has no b-threads left,
 * or where none of the requested events can be selected because all are blocked.
 * <p>
 * Cyclic traces and traces that reached the maximum trace length are ignored.
 * The inspection never reports a violation; subclasses can react to found traces
 * by overriding {@link #finiteTraceFound(ExecutionTrace)}.
 */
public class FiniteTracesInspection implements ExecutionTraceInspection {
    
    /**
     * Violation describing a trace that had been cut off as it hit the
     * max trace length.
     */
    public static final Violation MAX_LENGTH_HIT = new Violation(null) {
        @Override
        public String decsribe() {
            return "Max length hit";
        }
    };
    
    private final String title;
    /**
     * Never reset, so it sums over every trace inspected by this instance.
     */
    private int counter = 0;
    private int maxTraceLength = 100;

    public FiniteTracesInspection(String aTitle) {
        this.title = aTitle;
    }

    public FiniteTracesInspection(String aTitle, int maxTraceLength) {
        this.title = aTitle;
        this.maxTraceLength = maxTraceLength;
    }

    /**
     * Always returns empty. Finite traces are only counted and passed to finiteTraceFound.
     */
    @Override
    public final Optional<Violation> inspectTrace(ExecutionTrace aTrace) {
        if (aTrace.isCyclic()) {
            return Optional.empty();
        }
        
        BProgramSyncSnapshot lastSp = aTrace.getLastState();

        // Only an exact match with the limit is skipped, even if that last state is a dead end.
        if (aTrace.getNodes().size() == maxTraceLength) {
            return Optional.empty();
        } else if (lastSp.noBThreadsLeft()) {
            counter++;
            finiteTraceFound(aTrace);
        } else {
            // Null statements are skipped; this is the union of all requested events.
            Set<BEvent> requested = lastSp.getStatements().stream()
                    .filter(Objects::nonNull)
                    .flatMap(stmt -> stmt.getRequest().stream()).
                    collect(Collectors.toSet());

            // Sets equal to EventSets.none are left out of the blocked union.
            EventSet blocked = EventSets.anyOf(lastSp.getStatements().stream()
                    .filter(Objects::nonNull)
                    .map(SyncStatement::getBlock)
                    .filter(r -> r != EventSets.none)
                    .collect(Collectors.toSet()));

            // Event set checks may evaluate JavaScript, which needs an entered Rhino context.
            try {
                Context.enter();
                // If nothing is requested, anyMatch is false and the trace counts as finite.
                boolean hasSelectableEvents = requested.stream()
                        .anyMatch(req -> !blocked.contains(req));
                if (!hasSelectableEvents) {
                    counter++;            
                    finiteTraceFound(aTrace);
                } 
            } finally {
                Context.exit();
            }
        }
        
        return Optional.empty();
    }

    /**
     * Hook for the start of a verification run.
     */
    protected void runStarted() {
    }

    /**
     * Hook for the completion of a verification run.
     *
     * @param res Verification result.
     */
    protected void runCompleted(VerificationResult res) {
    }

    /**
     * Finite trace encountered.
     *
     * @param et the trace to the reached dead-end state.
     */
    protected void finiteTraceFound(ExecutionTrace et) {
    }

    /**
     * @return Number of finite traces found
     */
    public int getCounter() {
        return counter;
    }

    /**
     * @return maximum trace length allowed when searching.
     */
    public int getMaxTraceLength() {
        return maxTraceLength;
    }

    /**
     * Sets the maximum length allowed for the search. Traces reaching this length
     * are not considered. Default value is 100.
     * @param maxRunLength Maximum trace length
     */
    public void setMaxTraceLength(int maxRunLength) {
        // The value is not checked.
        this.maxTraceLength = maxRunLength;
    }

    @Override
    public String title() {
        return title;
    }
}
