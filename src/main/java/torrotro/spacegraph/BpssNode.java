package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

/**
 * A state space node standing for a single b-program synchronization point.
 */
public class BpssNode implements StateSpaceNode {

    private final BProgramSyncSnapshot bpss;

    public BpssNode(BProgramSyncSnapshot bpss) {
        this.bpss = bpss;
    }

    public BProgramSyncSnapshot getBpss() {
        return bpss;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
