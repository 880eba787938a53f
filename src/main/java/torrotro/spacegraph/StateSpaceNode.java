package torrotro.spacegraph;

/**
 * A node in the state space of a b-program.
 */
public interface StateSpaceNode {

    interface Visitor {
        void visit(BpssNode bpssNode);

        void visit(BpssListNode bpssListNode);
    }

    void accept(Visitor visitor);
}
