package torrotro.spacegraph.stylers;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;

/**
 * Labels every edge with its event's plain text form.
 */
public class RawEdgeLabeler implements Styler {

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> attributes.label(bEventEdge.getBEvent().toString());
	}
}
