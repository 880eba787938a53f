// SKELETON
package torrotro.spacegraph.stylers;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;

/**
 * Labels each edge with its event as plain text.
 */
public class RawEdgeLabeler implements Styler {

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		throw new UnsupportedOperationException("not yet");
	}
}
