/*
 * Gives a state space graph its base look. style sets the rank direction, a top title carrying the
 * generation time, the start node's id and appearance, and the default node and edge attributes.
 * The node visitor marks hot and invalid snapshots; list nodes are not handled.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.time.LocalDateTime;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.DateTimeUtils;
import torrotro.util.StringUtils;

/**
 * Basic styling operations for state space graphs.
 *
 */
public class BaseStyler implements Styler {
    /**
     * Defaults for ordinary nodes and edges; ordinary nodes are drawn as black points.
     */
    private static final String BASE_EDGE_FONT = "Courier";
    private static final GvNode.Shape BASE_NODE_SHAPE = GvNode.Shape.point;
    private static final String BASE_NODE_COLOR = "#000000";

    private static final GvNode.Shape START_NODE_SHAPE = GvNode.Shape.circle;
    private static final String START_NODE_COLOR = "#338866";
    private static final String START_NODE_FILL = "#F0F0F0";
    private static final String START_NODE_LABEL = "start";

    private static final String INVALID_NODE_COLOR = "red";
    private static final GvNode.Shape INVALID_NODE_SHAPE = GvNode.Shape.hexagon;

    private static final String HOT_NODE_COLOR = "#FF5454";
    private static final int HOT_NODE_PERIPHERIES = 2;

    private final BProgramStateSpace stateSpace;

    private final GvGraph.RankDir rankDir;

    /**
     * Requires an instance of a BPjs program state space.
     */
    public BaseStyler(BProgramStateSpace stateSpace, GvGraph.RankDir rankDir) {
        this.stateSpace = stateSpace;
        this.rankDir = rankDir;
    }

    @Override
    public void style(GvGraph graph) {
        graph.rankdir(rankDir)
             .labelloc(GvGraph.LabelLoc.Top)
             .label(getGraphTitle(graph.getName()));

        // Must come before getStartNode, which is null until addStartNode runs; the id comes from
        // the state space's own start node.
        graph.addStartNode(stateSpace.idOf(stateSpace.getStartNode()));
        graph.getStartNode()
             .label(START_NODE_LABEL)
             .shape(START_NODE_SHAPE)
             .color(START_NODE_COLOR)
             .fontColor(START_NODE_COLOR)
             .style(GvNode.Style.filled)
             .fillColor(START_NODE_FILL);

        graph.getDefaultNode().shape(BASE_NODE_SHAPE).color(BASE_NODE_COLOR);
        graph.getDefaultEdge().fontName(BASE_EDGE_FONT);
    }

    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
        return new StateSpaceNode.Visitor() {
            @Override
            public void visit(BpssNode bpssNode) {
                BProgramSyncSnapshot bpss = bpssNode.getBpss();
                // Hot snapshots get HOT_NODE_COLOR and a second outline.
                if (bpss.isHot()) {
                    nodeAttributes.color(HOT_NODE_COLOR).peripheries(HOT_NODE_PERIPHERIES);
                }

                boolean valid = bpss.isStateValid();
                // Runs after the hot check, so an invalid hot node keeps both peripheries but its
                // color becomes red.
                if (!valid) {
                    SafetyViolationTag violationTag = bpss.getViolationTag();
                    String message = violationTag != null
                            ? violationTag.getMessage()
                            : "Invalid State";

                    nodeAttributes.color(INVALID_NODE_COLOR)
                                  .fontColor(INVALID_NODE_COLOR)
                                  .shape(INVALID_NODE_SHAPE)
                                  .label("<" + StringUtils.htmlSanitize(StringUtils.hyphenate(message, Styler.NODE_TEXT_MAX_WIDTH, "\n"), true) + ">");
                }
            }
            
            @Override
            public void visit(BpssListNode bpssListNode) {
                // Visiting a list node always throws UnsupportedOperationException.
                throw new UnsupportedOperationException("missing implementation exception");
            }
        };
    }

    private String getGraphTitle(String title) {
        // Builds an HTML-like label from the sanitized title at 24 points and, on a new line at 15
        // points, the current time, so each render carries a different timestamp.
        return String.format("<<font point-size='24'>%s</font> <font point-size='15'><br/>%s</font>>", StringUtils.htmlSanitize(title, true), DateTimeUtils.format(LocalDateTime.now()));
    }

}
