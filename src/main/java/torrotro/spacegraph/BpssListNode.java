package torrotro.spacegraph;

/**
 * A state space node standing for a list of b-program synchronization points.
 */
public class BpssListNode implements StateSpaceNode {

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
