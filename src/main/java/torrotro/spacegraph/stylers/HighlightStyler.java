/*
 * Emphasises a chosen set of edges and the nodes they touch, and greys out everything else. The
 * graph title is replaced with the graph name, the source text of the highlight and the current
 * time, and the default edge colour is set to the dim grey. Node and edge visitors, plus
 * styleLabelNode for edge label nodes, test membership in the same highlightEdges set and apply
 * either highlight or dim.
 */
package torrotro.spacegraph.stylers;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.stream.Stream;

import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.spacegraph.graphviz.GvObject;
import torrotro.util.DateTimeUtils;
import torrotro.util.StringUtils;

public class HighlightStyler implements Styler {
	
	public final BProgramStateSpace stateSpace;
	/**
	 * Edges to emphasise; membership is tested with contains, so it relies on StateSpaceEdge
	 * equality.
	 */
	private final HashSet<StateSpaceEdge> highlightEdges;
	private final String source;
	
	private static final String HIGHLIGHT_EDGES_COLOR = "#000000";
	private static final String NON_HIGHLIGHT_EDGES_COLOR = "#A9A9A9";
	
	private static final int HIGHLIGHT_PEN_WIDTH = 2;
	
	/**
	 * Draws the object black with a pen width of 2.
	 */
	public void highlight(GvObject gvObj){
		gvObj.penwidth(HIGHLIGHT_PEN_WIDTH);
		gvObj.color(HIGHLIGHT_EDGES_COLOR);
	}
	/**
	 * Edges are greyed and reset to pen width 1; nodes only change colour.
	 */
	public void dim(GvObject gvObj){
		if(gvObj instanceof GvEdge){
			gvObj.color(NON_HIGHLIGHT_EDGES_COLOR).penwidth(1);
		} else if(gvObj instanceof GvNode){
			GvNode node = (GvNode)gvObj;
			node.color(NON_HIGHLIGHT_EDGES_COLOR);
			if(node.getShape() != null){
			}
		}
	}
	
	public HighlightStyler(BProgramStateSpace stateSpace, HashSet<StateSpaceEdge> highlightEdges, String source) {
		this.stateSpace = stateSpace;
		this.highlightEdges = highlightEdges;
		this.source = source;
	}
	
	/**
	 * Edge label nodes refer to their model edge through the "modelEdge" metadata; nodes lacking
	 * it are left unchanged.
	 */
	public void styleLabelNode(final GvNode eventNode){
		Object originalEdgeObj = eventNode.getMetadata("modelEdge");
		if(originalEdgeObj == null) return;
		
		if(highlightEdges.contains((StateSpaceEdge)originalEdgeObj)){
			highlight(eventNode);
		} else {
			dim(eventNode);
		}
	}
	
	
	@Override
	public void style(GvGraph stateSpaceAttributes) {
		stateSpaceAttributes.label(getGraphTitle(stateSpaceAttributes.getName(), source));
		stateSpaceAttributes.getDefaultEdge().color(NON_HIGHLIGHT_EDGES_COLOR);
	}
	
	@Override
	public StateSpaceNode.Visitor visitorWith(final GvNode gvNode) {
		return new StateSpaceNode.Visitor() {
			@Override
			public void visit(BpssNode dfsNode) {
				// A node is highlighted when any of its incoming or outgoing edges is in the set,
				// so both ends of every highlighted edge stand out.
				boolean shouldHighlight = Stream.concat(stateSpace.getInEdges(dfsNode).stream(),
						stateSpace.getOutgoingEdges(dfsNode).stream())
						.anyMatch(highlightEdges::contains);
				
				if(shouldHighlight){
					highlight(gvNode);
				}
				else {
					dim(gvNode);
				}
			}
			
			@Override
			public void visit(BpssListNode dfsListNode) {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		};
	}
	
	@Override
	public StateSpaceEdge.Visitor visitorWith(final GvEdge anEdge) {
		return bEventEdge -> {
			if(highlightEdges.contains(bEventEdge)){
				highlight(anEdge);
			} else {
				dim(anEdge);
			}
		};
	}
	
	private String getGraphTitle(String title, String source) {
		// Three-line HTML title: the sanitized graph name at 24pt, "Highlighted:" and the source
		// in italics at 17pt, then the current date and time at 15pt, with a tiny spacer line
		// between.
		return String.format("<<font point-size='24'>%s</font><br/><font point-size='17'><i>Highlighted: %s</i></font><br/><font point-size='5'>&nbsp;<br/></font><font point-size='15'>%s</font>>",
				StringUtils.htmlSanitize(title, true), StringUtils.htmlSanitize(source, true), DateTimeUtils.format(LocalDateTime.now()));
	}
}
