// SKELETON
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.function.Predicate;

/**
 * A state space edge labelled by a single selected event.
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
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

	@Override
	public List<BEvent> filterEvents(Predicate<BEvent> filter) {
		throw new UnsupportedOperationException("not yet");
	}
}
