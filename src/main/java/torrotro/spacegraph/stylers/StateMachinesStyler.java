/*
 * Labels and fills state-space edges for events whose data has lib "StateMachines", showing the
 * event name as the state with the machine name below it. The fill color is mutable shared state:
 * updateColor sets COLOR from the event's "color" field before the label is built. An event
 * without that field keeps whatever color the previous event left.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;
import java.util.Objects;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.ColorUtils;
import torrotro.util.StringUtils;

public class StateMachinesStyler implements Styler {


	/**
	 * Holds across edges and calls, starting at this light purple until an event supplies a color.
	 */
	private String COLOR = "#f1e6ff";
	private final String DONE_COLOR = "#B2D2A4";

	private void setCOLOR(final String COLOR) {
		this.COLOR = COLOR;
	}

	@Override
	public void style(final GvGraph stateSpaceAttributes) {
		//do nothing
	}

	@Override
	public StateSpaceNode.Visitor visitorWith(final GvNode nodeAttributes) {
		return new StateSpaceNode.Visitor() {
			@Override
			public void visit(final BpssNode bpssNode) {
				//do nothing
			}

			@Override
			public void visit(final BpssListNode bpssListNode) {
				// Visiting a list node throws UnsupportedOperationException.
				throw new UnsupportedOperationException("missing implementation exception");
			}
		};
	}

	@Override
	public StateSpaceEdge.Visitor visitorWith(final GvEdge attributes) {
		return (edge) -> {
			final BEvent edgeBEvent = edge.getBEvent();
			if (isStateoryEvent(edgeBEvent)) {
				//update colors
				updateColor(edgeBEvent);
				//set label and fill color
				final String eventLabel = getEventLabel(edgeBEvent);
				attributes.label(eventLabel);
				attributes.fillColor(COLOR);
			}
		};
	}

	private void updateColor(final BEvent bEvent) {
		BpHelper.getEventData(bEvent)
				.map(data -> data.get("color"))
				.filter(Objects::nonNull)
				.map(Object::toString)
				.ifPresent(this::setCOLOR);
	}

	static boolean isStateoryEvent(final BEvent bEvent) {
		return BpHelper.getEventData(bEvent)
				.map(data -> data.get("lib"))
				.filter(lib -> "StateMachines".equals(lib))
				.isPresent();
	}

	private String getEventLabel(final BEvent evt) {
		// Calling get() relies on isStateoryEvent having already found event data for this event.
		final Map<String, Object> data = BpHelper.getEventData(evt).get();
		final Object machineName = data.get("machineName");
		final Object stateName = eventDataToHtml(evt.getName(), Styler.EDGE_TEXT_MAX_WIDTH);
		final Object action = data.get("action");
		// A "done" action gives the state row a green background and anything else is white; each
		// row's font color comes from ColorUtils for its own background.
		final String stateColor = ("done".equals(action)) ? DONE_COLOR : "white";
		return String.format(
				"<<table border=\"0\" cellborder=\"0\">\n" +
						"<tr><td bgcolor='%s'><font color='%s'>%s</font></td></tr>\n" +
						"<tr><td bgcolor='%s'><font color='%s' point-size='9'>%s</font></td></tr>" +
						"</table>>",
				stateColor,
				ColorUtils.getForegroundColor(stateColor),
				stateName,
				COLOR,
				ColorUtils.getForegroundColor(COLOR),
				StringUtils.htmlSanitize(String.valueOf(machineName), true)
		);

	}


}
