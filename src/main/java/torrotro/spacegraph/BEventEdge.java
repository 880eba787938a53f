/*
 * An edge of the state space made by one event between two nodes. Edges are compared by the
 * identity of their source and destination nodes and by the equality of their event, and hashCode
 * follows the same rule, so sets of edges drop repeats.
 */
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * An edge made by selecting a single event.
 */
public class BEventEdge implements StateSpaceEdge {

    private final StateSpaceNode source;
    private final BEvent bEvent;
    private final StateSpaceNode dest;

    public BEventEdge(StateSpaceNode source, BEvent bEvent, StateSpaceNode dest) {
        this.source = source;
        this.bEvent = bEvent;
        this.dest = dest;
    }

    public BEvent getBEvent() {
        return bEvent;
    }

    @Override
    public StateSpaceNode getSource() {
        return source;
    }

    @Override
    public StateSpaceNode getDest() {
        return dest;
    }

    @Override
    public List<BEvent> filterEvents(Predicate<BEvent> filter) {
        // The result is a one-element or an empty list, since this edge holds exactly one event.
        return filter.test(bEvent) ? List.of(bEvent) : List.of();
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BEventEdge)) return false;
        BEventEdge other = (BEventEdge) o;
        // Nodes are compared with ==, so two edges between distinct but equal node objects are
        // different edges.
        return source == other.source && dest == other.dest && Objects.equals(bEvent, other.bEvent);
    }

    @Override
    public int hashCode() {
        // Uses identity hash codes for the nodes to match the == comparison in equals; equal edges
        // share node references and have equal events, so their hashes agree.
        return Objects.hash(System.identityHashCode(source), bEvent, System.identityHashCode(dest));
    }
}
