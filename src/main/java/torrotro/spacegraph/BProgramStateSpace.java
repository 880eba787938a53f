package torrotro.spacegraph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state space of a b-program: nodes, in the order they were found, and the edges between them.
 */
public class BProgramStateSpace {

    private final Map<StateSpaceNode, String> nodeIds = new LinkedHashMap<>();
    private final Map<StateSpaceNode, Set<StateSpaceEdge>> outEdges = new HashMap<>();
    private final Map<StateSpaceNode, Set<StateSpaceEdge>> inEdges = new HashMap<>();
    private StateSpaceNode startNode;

    public void addNode(StateSpaceNode node) {
        nodeIds.computeIfAbsent(node, n -> Integer.toString(nodeIds.size()));
    }

    public void setStartNode(StateSpaceNode node) {
        addNode(node);
        startNode = node;
    }

    public void addEdge(StateSpaceEdge edge) {
        addNode(edge.getSource());
        addNode(edge.getDest());
        outEdges.computeIfAbsent(edge.getSource(), n -> new LinkedHashSet<>()).add(edge);
        inEdges.computeIfAbsent(edge.getDest(), n -> new LinkedHashSet<>()).add(edge);
    }

    public StateSpaceNode getStartNode() {
        return startNode;
    }

    /**
     * @param node a node of this space.
     * @return The id of the node, unique in this space and usable as a bare Graphviz id.
     */
    public String idOf(StateSpaceNode node) {
        return nodeIds.get(node);
    }

    public Collection<StateSpaceNode> getNodes() {
        return Collections.unmodifiableSet(nodeIds.keySet());
    }

    public Set<StateSpaceEdge> getOutgoingEdges(StateSpaceNode node) {
        return outEdges.getOrDefault(node, Collections.emptySet());
    }

    public Set<StateSpaceEdge> getInEdges(StateSpaceNode node) {
        return inEdges.getOrDefault(node, Collections.emptySet());
    }
}
