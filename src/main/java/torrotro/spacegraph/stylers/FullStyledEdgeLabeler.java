/*
 * Gives each event edge an HTML-like label with the event name and, when there is data, the full
 * data in grey beneath it.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

/**
 * Labels every edge with its event's name and all of its data, unfolded.
 */
public class FullStyledEdgeLabeler implements Styler {

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		// Each visitor writes its label into the GvEdge passed to this call.
		return bEventEdge -> attributes.label(fullEventLabel(bEventEdge.getBEvent()));
	}

	private String fullEventLabel(BEvent evt) {
		final StringBuilder sb = new StringBuilder();
		sb.append("<").append(StringUtils.htmlSanitize(evt.getName(), true));
		if (evt.getData() != null) {
			// Integer.MAX_VALUE as the width keeps the data from being folded.
			sb.append("<br/>").append("<font color=\"#444455\">").append(eventDataToHtml(evt.getData(), Integer.MAX_VALUE)).append("</font>");
		}
		return sb.append(">").toString();
	}
}
