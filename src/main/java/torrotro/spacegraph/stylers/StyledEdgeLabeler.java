package torrotro.spacegraph.stylers;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;

/**
 * Labels every edge with its event's name and data, folded to {@link Styler#EDGE_TEXT_MAX_WIDTH}.
 */
public class StyledEdgeLabeler implements Styler {

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> attributes.label(eventLabel(bEventEdge.getBEvent()));
	}
}
