package torrotro.spacegraph;

/**
 * A node in a b-program state space.
 */
public interface StateSpaceNode {

	interface Visitor {
		void visit(BpssNode node);

		void visit(BpssListNode node);
	}

	void accept(Visitor visitor);
}
