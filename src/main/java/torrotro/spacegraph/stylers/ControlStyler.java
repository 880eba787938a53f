/*
 * Gives control library events on edges a labelled, coloured look chosen by the event's "verb"
 * entry: sleep, pause, marker or placeholder. Any other verb leaves the edge unchanged. Nodes and
 * the graph as a whole are left untouched, and the stored state space is not read by any method
 * shown.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import org.mozilla.javascript.NativeObject;

import torrotro.libraries.control.ControlActuator;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;

public class ControlStyler implements Styler {
	
	/**
	 * Fill colours, one per verb; the same colour serves as both the edge fill and the background
	 * of the label cell.
	 */
	public static final String SLEEP_COLOR = "#f7f1d0";
	public static final String PAUSE_COLOR = "#bcd4d4";
	public static final String MARKER_COLOR = "#ffb252";
	public static final String PLACEHOLDER_COLOR = "#B1D4E0";
	
	public final BProgramStateSpace stateSpace;
	
	public ControlStyler(BProgramStateSpace stateSpace) {
		this.stateSpace = stateSpace;
	}
	
	@Override
	public void style(GvGraph stateSpaceAttributes) {
		// no op
	}
	
	@Override
	public StateSpaceNode.Visitor visitorWith(GvNode attributes) {
		return new StateSpaceNode.Visitor() {
			@Override
			public void visit(BpssNode dfsNode) {
				// no-op
			}
			
			@Override
			public void visit(BpssListNode dfsListNode) {
				// no op
			}
		};
	}
	
	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> {
			final BEvent edgeEvent = bEventEdge.getBEvent();
			// Casts the event data to a Rhino object to read "verb" and "value"; data of any other
			// type would throw here.
			if (ControlActuator.isControlEvent(edgeEvent)) {
				NativeObject data = (NativeObject) edgeEvent.getData();
				Object verb = data.get("verb").toString();
				Object value = data.get("value", null);
				String time;
				
				if ("sleep".equals(verb)) {
					// Keeps the part of the value before the first dot, so 1500.0 is shown as
					// "Sleep 1500 mSec".
					time = value.toString().split("\\.")[0];
					attributes.label(getStyledLabel(SLEEP_COLOR, "Sleep " + time + " mSec")).fillColor(SLEEP_COLOR);
				} else if ("pause".equals(verb)) {
					// Pause edges are drawn dashed and carry a plain "pause" label, ignoring the
					// value.
					attributes.label(getStyledLabel(PAUSE_COLOR, "pause")).style(GvEdge.Style.Dashed).fillColor(PAUSE_COLOR);
				} else if ("marker".equals(verb)) {
					// Markers and placeholders draw a central node shape (cds or note) and repeat
					// the value as the label's tooltip.
					attributes.centralNodeShape(GvNode.Shape.cds).label(getStyledLabel(MARKER_COLOR, value.toString())).labelToolTip(value.toString()).fillColor(MARKER_COLOR);
				} else if ("placeholder".equals(verb)) {
					attributes.centralNodeShape(GvNode.Shape.note).label(getPlaceholderStyledLabel(PLACEHOLDER_COLOR, value.toString())).labelToolTip(value.toString()).fillColor(PLACEHOLDER_COLOR);
				}
			}
		};
	}
	
	/**
	 * Wraps the text in a borderless, rounded one-cell HTML table that uses the given colour as
	 * its background.
	 */
	private String getStyledLabel(String color, String label) {
		return String.format("<<table border=\"%s\" cellborder=\"%d\" cellspacing=\"0\" style='%s'><tr><td style='%s' bgcolor=\"%s\">%s</td></tr></table>>"
				, 0, 0, "rounded", "rounded", color, eventDataToHtml(label,Styler.EDGE_TEXT_MAX_WIDTH));
	}
	
	/**
	 * Like getStyledLabel, with an extra bold blue "Placeholder" header row above the coloured
	 * cell.
	 */
	private String getPlaceholderStyledLabel(String color, String label) {
		return String.format("<<table border=\"%s\" cellborder=\"%d\" cellspacing=\"0\" style='%s'><tr><td><font color='%s'><b>Placeholder</b></font></td></tr><tr><td style='%s' bgcolor=\"%s\">%s</td></tr></table>>"
				, 0, 0, "rounded", "#145DA0","rounded", color, eventDataToHtml(label,Styler.EDGE_TEXT_MAX_WIDTH));
	}
	
}
