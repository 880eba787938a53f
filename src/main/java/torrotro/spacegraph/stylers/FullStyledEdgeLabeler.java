// SKELETON
package torrotro.spacegraph.stylers;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;

/**
 * Labels each edge with its event and its full data, styled as HTML.
 */
public class FullStyledEdgeLabeler implements Styler {

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		throw new UnsupportedOperationException("not yet");
	}
}
