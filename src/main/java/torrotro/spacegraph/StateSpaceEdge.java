package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.function.Predicate;

/**
 * A directed edge between two nodes of a state space.
 */
public interface StateSpaceEdge {

    @FunctionalInterface
    interface Visitor {
        void visit(BEventEdge bEventEdge);
    }

    StateSpaceNode getSource();

    StateSpaceNode getDest();

    /**
     * @param filter the events to keep.
     * @return The events of this edge that pass {@code filter}.
     */
    List<BEvent> filterEvents(Predicate<BEvent> filter);

    void accept(Visitor visitor);
}
