/*
 * Styles state-space edges whose event is a runtime-values event, giving each one a Graphviz
 * HTML-like table label built from the event's Rhino data object. The edge visitor reads the
 * data's "type" field to choose the label: an assignment arrow for stores, an operator symbol for
 * comparisons, and a colored level cell for logs. Nodes and the graph itself are left unchanged.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;

import org.mozilla.javascript.NativeObject;

import torrotro.libraries.runtimevalues.RuntimeValuesActuator;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.ColorUtils;
import torrotro.util.StringUtils;

public class RtvStyler implements Styler {

	public final BProgramStateSpace stateSpace;
	/**
	 * Keys are matched exactly, so a level spelled "INFO" finds no entry and getLogColor falls
	 * back to white.
	 */
	private static final Map<String, String> LOG_COLORS = Map.of(
			"info", "#cfe2ff",
			"fine", "#e9ecef",
			"warn","#FFF3CD",
			"error", "#F8D7DA"
	);

	public RtvStyler(final BProgramStateSpace stateSpace) {
		this.stateSpace = stateSpace;
	}

	@Override
	public void style(final GvGraph stateSpaceAttributes) {

	}

	@Override
	public StateSpaceNode.Visitor visitorWith(final GvNode attributes) {
		return new StateSpaceNode.Visitor() {
			@Override
			public void visit(final BpssNode bpssNode) {
			}

			@Override
			public void visit(final BpssListNode bpssListNode) {
			}
		};
	}

	@Override
	public StateSpaceEdge.Visitor visitorWith(final GvEdge attributes) {
		return bEventEdge -> {
			final BEvent edgeEvent = bEventEdge.getBEvent();
			if (RuntimeValuesActuator.isRtvEvent(edgeEvent)) {
				final NativeObject data = (NativeObject) edgeEvent.getData();
				final String type = data.get("type").toString();
				String name, value, v1, v2, text, logLevel;
				// Each comparison case builds a three-cell row through getStyledLabel; for
				// example, Lt with v1=3 and v2=5 shows 3 | &lt; | 5. "run" and unknown types set
				// no label.
				switch (type) {
					case "store":
						name = String.valueOf(data.get("name"));
						value = String.valueOf(data.get("value")).length() == 0 ? "" : String.valueOf(data.get("value"));
						attributes.label(getStyledLabel(name, "&#8592;", value));
						break;
					case "log":
						text = String.valueOf(data.get("log"));
						logLevel = String.valueOf(data.get("logLevel"));
						attributes.label(getLogLabel(logLevel, text));
						break;
					case "Eq":
						v1 = String.valueOf(data.get("v1"));
						v2 = String.valueOf(data.get("v2"));
						attributes.label(getStyledLabel(v1, "==", v2));
						break;
					case "Lt":
						v1 = String.valueOf(data.get("v1"));
						v2 = String.valueOf(data.get("v2"));
						attributes.label(getStyledLabel(v1, "&lt;", v2));
						break;
					case "Le":
						v1 = String.valueOf(data.get("v1"));
						v2 = String.valueOf(data.get("v2"));
						attributes.label(getStyledLabel(v1, "&#8804;", v2));
						break;
					case "predicate":
						v1 = String.valueOf(data.get("v1"));
						v2 = String.valueOf(data.get("v2"));
						attributes.label(getStyledLabel(v1, "custom predicate", v2));
						break;
					case "run":
					default:
						break;
				}
				// This runs for every runtime-values edge, including those whose type set no
				// label, so all of them get a box shape and drop the default style.
				attributes.centralNodeShape(GvNode.Shape.box);
				attributes.setDefaultStyle(false);
			}
		};
	}

	private String getLogColor(final String logLevel) {
		return LOG_COLORS.getOrDefault(logLevel, "white");
	}

	/**
	 * Builds a one-row borderless table with one cell per argument, in the order callers pass
	 * them: value, operator, value.
	 */
	private String getStyledLabel(final String... labels) {
		final StringBuilder table = new StringBuilder("<<TABLE BORDER=\"0\" CELLBORDER=\"0\" CELLSPACING=\"0\">\n" +
				"\t\t<TR style=\"rounded\" BORDER=\"0\">\n");
		int i = 0;
		for (final String label : labels) {
			// Only the second argument, the operator, skips htmlSanitize, so entities such as
			// &#8592; or &lt; go into the cell as written; the operands on either side are
			// sanitized.
			if (i != 1) {
				table.append(String.format(
						"\t\t\t<TD>%s</TD>\n",
						StringUtils.htmlSanitize(label, true)
				));
			} else {
				table.append(String.format(
						"\t\t\t<TD BORDER=\"0\" >%s</TD>\n",
						label
				));
			}
			++i;
		}
		table.append("\t\t</TR>\n");
		table.append("\t</TABLE>>");
		return table.toString();
	}

	/**
	 * Builds two cells: the level on its log color, with a font color that ColorUtils derives from
	 * that background, then the sanitized log text. The level itself is not sanitized.
	 */
	private String getLogLabel(final String level, final String log) {
		final String logColor = getLogColor(level);
		final String fontColor = ColorUtils.getForegroundColor(logColor);
		return String.format("<<TABLE BORDER=\"0\" CELLBORDER=\"1\" CELLSPACING=\"1\">\n" +
				"\t\t\t<TR style=\"rounded\" border=\"1\">\n" +
				"        <TD BGCOLOR=\"%s\"><FONT COLOR=\"%s\">%s</FONT></TD>\n" +
				"        <TD >%s</TD>\n" +
				"      </TR>\n" +
				"    </TABLE>>", logColor, fontColor, level, StringUtils.htmlSanitize(log, true));
	}
}
