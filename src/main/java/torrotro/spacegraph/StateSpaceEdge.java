package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.function.Predicate;

/**
 * An edge in a b-program state space.
 */
public interface StateSpaceEdge {

	@FunctionalInterface
	interface Visitor {
		void visit(BEventEdge edge);
	}

	StateSpaceNode getSource();

	StateSpaceNode getDest();

	void accept(Visitor visitor);

	List<BEvent> filterEvents(Predicate<BEvent> filter);
}
