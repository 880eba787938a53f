// SKELETON
package torrotro.spacegraph;

import java.util.Collection;
import java.util.Set;

/**
 * The state space of a b-program: snapshots as nodes, selected events as edges.
 */
public class BProgramStateSpace {

	public StateSpaceNode getStartNode() {
		throw new UnsupportedOperationException("not yet");
	}

	public String idOf(StateSpaceNode node) {
		throw new UnsupportedOperationException("not yet");
	}

	public Collection<StateSpaceNode> getNodes() {
		throw new UnsupportedOperationException("not yet");
	}

	public Set<StateSpaceEdge> getOutgoingEdges(StateSpaceNode node) {
		throw new UnsupportedOperationException("not yet");
	}

	public Set<StateSpaceEdge> getInEdges(StateSpaceNode node) {
		throw new UnsupportedOperationException("not yet");
	}
}
