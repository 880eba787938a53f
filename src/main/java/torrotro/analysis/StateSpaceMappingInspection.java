/*
 * Builds a graph of the states a BPjs verifier visits, one step per inspected trace. nodeOf turns
 * each snapshot into a graph node, reusing a node for equal snapshots through the map, and
 * inspectTrace adds to the graph whichever element the trace's newest step contributes.
 */
package torrotro.analysis;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssNode;

/**
 * Maps the state space a verifier walks: every inspected trace adds its last edge (or, for the
 * first trace, the start node). Never reports a violation.
 */
public class StateSpaceMappingInspection implements ExecutionTraceInspection {

    private final BProgramStateSpace space = new BProgramStateSpace();
    /**
     * Keyed by the snapshot's equals/hashCode, so a state reached along several traces becomes one
     * node.
     */
    private final Map<BProgramSyncSnapshot, BpssNode> nodes = new HashMap<>();

    @Override
    public String title() {
        return "State space mapping";
    }

    @Override
    public Optional<Violation> inspectTrace(ExecutionTrace trace) {
        List<ExecutionTrace.Entry> entries = trace.getNodes();
        ExecutionTrace.Entry last = entries.get(entries.size() - 1);
        if (trace.isCyclic()) {
            // the last entry holds the event that closes the cycle
            BpssNode dest = nodeOf(entries.get(trace.getCycleToIndex()).getState());
            space.addEdge(new BEventEdge(nodeOf(last.getState()), last.getEvent().get(), dest));
        } else if (entries.size() == 1) {
            space.setStartNode(nodeOf(last.getState()));
        } else {
            // The entry before last holds the event chosen to leave it. For entries [s0 with e1,
            // s1], this gives the edge s0 -e1-> s1.
            ExecutionTrace.Entry previous = entries.get(entries.size() - 2);
            space.addEdge(new BEventEdge(nodeOf(previous.getState()), previous.getEvent().get(), nodeOf(last.getState())));
        }
        return Optional.empty();
    }

    private BpssNode nodeOf(BProgramSyncSnapshot bpss) {
        // Creates the node on first sight and returns the same node afterwards.
        return nodes.computeIfAbsent(bpss, BpssNode::new);
    }

    public BProgramStateSpace getSpace() {
        return space;
    }
}
