/*
 * Renders a state space as Graphviz DOT text. The stylers first style the whole graph, then every
 * outgoing edge of every node, then the nodes, and finally the extra label nodes; each item is
 * printed as it is produced. An edge with a non-blank label is split in two around a rounded box
 * node that carries the label. The memorized labels and the label-node counter live in instance
 * fields and are not reset between write calls.
 */
package torrotro.reports;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import torrotro.Main;
import torrotro.configs.Config;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.spacegraph.graphviz.GvObject;
import torrotro.spacegraph.stylers.HighlightStyler;
import torrotro.spacegraph.stylers.Styler;
import torrotro.util.ColorUtils;
import torrotro.util.StringUtils;

/**
 * Writes a BPJS StateSpace as Graphviz Digraph graph.
 */
public class GraphvizStateSpaceWriter implements BProgramStateSpaceWriter{

    private final List<Styler> stylers;
    private final String graphName;
    /**
     * Maps each raw edge label to plain text, with HTML-like labels stripped. The edge comparator
     * reads from this map, so a label must be memorized before its edges are sorted.
     */
    private final Map<String, String> labelMemorization = new HashMap<>();
    private final Comparator<GvEdge> lexicographicComparator;
    private int labelNodeId = 0;
    private final static String DEFAULT_MID_EDGE_NODE_COLOR = "#F0F0F0";
    private final Optional<HighlightStyler> highlighter;

    public GraphvizStateSpaceWriter(String graphName, List<Styler> stylers) {
        this.stylers = stylers;        
        this.graphName = graphName;
        // Edges are ordered by their memorized plain-text label. An unlabeled edge looks up null,
        // gets null back and therefore sorts first.
        lexicographicComparator = Comparator.comparing(a -> labelMemorization.get(a.getLabel()), Comparator.nullsFirst(Comparator.naturalOrder()));
        // Only the first HighlightStyler in the list is kept; it later styles the label nodes.
        highlighter = stylers.stream()
                .filter(s -> s instanceof HighlightStyler)
                .findFirst()
                .flatMap(s -> Optional.of((HighlightStyler)s));
    }

    @Override
    public void write(BProgramStateSpace space, final BufferedWriter wrt) throws IOException {
        Function<StateSpaceNode,String> nodeId = space::idOf;
        PrintWriter out = new PrintWriter(wrt);

        final GvGraph gvGraph = getGvGraph();
        stylers.forEach(styler -> styler.style(gvGraph));


        out.println(gvGraph.dotStart());
        List<GvNode> labelNodes = new ArrayList<>();

        space.getNodes().forEach(node -> {
            Set<StateSpaceEdge> outEdges = space.getOutgoingEdges(node);

             // memorizeLabel runs inside map, and sorted is a stateful step that consumes every
             // mapped edge before comparing. This ensures every label of this node's edges is
             // memorized before the comparator needs it.
             outEdges.stream().map(edge -> {
                 GvEdge gvEdge = new GvEdge(nodeId.apply(edge.getSource()), nodeId.apply(edge.getDest()));
                 gvEdge.setMetadata("modelEdge", edge);
                 stylers.forEach(styler -> edge.accept(styler.visitorWith(gvEdge)));
                 memorizeLabel(gvEdge);
                 return gvEdge;
            })
            .sorted(lexicographicComparator)
            .flatMap(gvEdge -> splitEdgeAndAddLabel(labelNodes, gvEdge))
            .map(GvObject::toDot).forEach(out::println);
        });

        // A node is printed only when some styler gave it attributes. Nodes without attributes
        // still appear in the graph, because the edges already name them.
        space.getNodes().stream().forEach(spaceNode -> {
            GvNode gvNode = new GvNode(nodeId.apply(spaceNode));
            stylers.forEach(styler -> spaceNode.accept(styler.visitorWith(gvNode)));
            if(gvNode.hasAttributes()){
                out.println(gvNode.toDot());
            }
        });

        // Label nodes are printed last, after all edges have been split, and the highlighter, if
        // present, gets a final pass over each one.
        labelNodes.stream().filter(GvNode::hasAttributes)
           .map(gvNode -> {highlighter.ifPresent(h -> h.styleLabelNode(gvNode)); return gvNode;})
           .map(GvObject::toDot)
           .forEach(out::println);

        out.println(gvGraph.dotEnd());
        // PrintWriter swallows IOExceptions, so checkError, which also flushes, is how a write
        // failure reaches the caller.
        if (out.checkError()) {
            throw new IOException("Failed writing the Graphviz graph");
        }

    }

    private Stream<GvEdge> splitEdgeAndAddLabel(List<GvNode> newNodes, GvEdge edge) {
        if (StringUtils.nonBlank(edge.getLabel())) {
            // Ids come from a counter shared across calls. With the counter at 0, an edge A to B
            // labeled x becomes A to ln_1, with no arrowhead and its label cleared, plus ln_1 to
            // B.
            String newNodeId = "ln_" + (++labelNodeId);
            GvNode newNode = styleMidEdgeNode(edge, newNodeId);
            newNode.setMetadata("modelEdge", edge.getMetadata("modelEdge"));
            newNodes.add(newNode);
            GvEdge first = new GvEdge(edge.getFrom(), newNode.getId())
                    .duplicateAttributes(edge)
                    .label("")
                    .arrowhead(GvEdge.ArrowType.None);
            if (edge.getTo() != null) {
                GvEdge second = new GvEdge(newNode.getId(), edge.getTo())
                        .duplicateAttributes(edge)
                        .label("");
                return Stream.of(first, second); // second edge goes from the label node to the destination
            }
            return Stream.of(first);
        } else
            return Stream.of(edge);
    }

    private static GvNode styleMidEdgeNode(GvEdge edge, String newNodeId) {
        GvNode newNode = new GvNode(newNodeId)
                .label(edge.getLabel())
                .style(GvNode.Style.rounded)
                .style(GvNode.Style.filled)
                .shape(GvNode.Shape.box);

        // ColorUtils picks the font color from the fill color. An edge with no fill color falls
        // back to DEFAULT_MID_EDGE_NODE_COLOR.
        String fillColor = (edge.getFillColor() != null) ? edge.getFillColor() : DEFAULT_MID_EDGE_NODE_COLOR;
        String fontColor = ColorUtils.getForegroundColor(fillColor);
        newNode = newNode.fillColor(fillColor).fontColor(fontColor);
        // An explicit central shape on the edge replaces the box shape set above.
        if (edge.getCentralNodeShape() != null)
            newNode.shape(edge.getCentralNodeShape());
        else {
            if (!edge.isDefaultStyle())
                newNode.shape(GvNode.Shape.box);
        }
        return newNode;
    }

    private GvGraph getGvGraph() {
        final GvGraph gvGraph = new GvGraph(graphName);
        // Graphviz ordering=out keeps each node's out-edges in the order written. The label sort
        // therefore shapes the layout only when GRAPH_ORDER is lexicographic.
        if (Main.options.get(Config.Keys.GRAPH_ORDER, String.class).equals("lexicographic"))
            gvGraph.ordering("out");
        return gvGraph;
    }

    private void memorizeLabel(GvEdge edge) {
        String edgeLabel = edge.getLabel();
        // computeIfAbsent processes each distinct label once. A label wrapped in angle brackets
        // has the brackets removed and its inner text passed to StringUtils.removeHtml; any other
        // label maps to itself.
        if (edgeLabel != null)
            labelMemorization.computeIfAbsent(edgeLabel, label -> label.startsWith("<") && label.endsWith(">") ?
                        StringUtils.removeHtml(label.substring(1, label.length()-1)) : label);
    }
}
