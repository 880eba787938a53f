/*
 * Labels and colors state-space edges for events from the "story-lines" library, with one color
 * per session name. sessionsColors remembers a color for each session the first time it is seen,
 * so all edges of a session share it. Which color a session gets depends on the order in which
 * sessions are met. High-level events get a larger font, and start and end events get an extra
 * action line.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.ColorUtils;
import torrotro.util.StringUtils;

public class StorylinesStyler implements Styler {

	/**
	 * Shared by every edge visitor this styler creates, mapping each session name to its color.
	 */
	private final HashMap<String, Color> sessionsColors = new HashMap<>();

	public StorylinesStyler(final BProgramStateSpace stateSpace) {
	}

	@Override
	public StateSpaceNode.Visitor visitorWith(final GvNode attributes) {
		return NULL_NODE_VISITOR;
	}


	private String getNodeColor(final BEvent event) {
		final String session = getSessionName(event);
		// The HSV color is chosen by how many sessions are already known, so the first session
		// gets index 0 and the second gets 1; for a known session, putIfAbsent discards the
		// computed color.
		final Color hsv = ColorUtils.getHSV(sessionsColors.size());
		sessionsColors.putIfAbsent(session, hsv);
		return ColorUtils.toHexColor(sessionsColors.get(session));
	}

	private String getEdgeLabel(final BEvent event, final String color) {
		final Optional<Map<String, Object>> maybeData = BpHelper.getEventData(event);
		if (maybeData.isPresent()) {
			// The session name is hyphenated at EDGE_TEXT_MAX_WIDTH before the action text is
			// added on its own line.
			final String sessionName = StringUtils.hyphenate(getSessionName(event), Styler.EDGE_TEXT_MAX_WIDTH, "\n");
			final String label;
			if (isStartSessionEvent(event)) {
				label = sessionName + "\naction start";
			} else if (isEndSessionEvent(event)) {
				label = sessionName + "\naction end";
			} else {
				label = sessionName;
			}
			return getStyledLabel(color, label);
		}
		return "";
	}

	/**
	 * Looks up "name" first, then the nested session map's "name". It returns "no-name" if that is
	 * null, "??" when neither key exists, and an empty string when the event has no data.
	 */
	private String getSessionName(final BEvent evt) {
		final Optional<Map<String, Object>> maybeData = BpHelper.getEventData(evt);
		if (maybeData.isPresent()) {
			final Map<String, Object> data = maybeData.get();
			if (data.containsKey("name")) {
				return data.get("name").toString();
			}
			if (data.containsKey("session")) {
				final Object nameOpt = ((Map<String, Object>) data.get("session")).get("name");
				return nameOpt != null ? nameOpt.toString() : "no-name";
			}
			return "??";
		}
		return "";
	}

	private static String getStyledLabel(final String color, final String label) {
		return String.format("<<table border='1' cellborder='1' cellspacing='2' style='rounded' color='%s'><tr><td style='rounded' bgcolor='%s'>%s</td></tr></table>>",
				color, color, StringUtils.htmlSanitize(label, true));
	}


	@Override
	public StateSpaceEdge.Visitor visitorWith(final GvEdge attributes) {

		return bEventEdge -> {

			final BEvent event = bEventEdge.getBEvent();
			if (isStoryLineEvent(event)) {

				NativeObject data = (NativeObject) event.getData();
				final Object highLevel = (data != null) ? data.get("highLevel") : null;
				// Only a value equal to Boolean true counts here, so a string such as "true" still
				// gives font size 6 rather than 12.
				final boolean isHighLevel = highLevel != null && highLevel.equals(true);

				attributes.fontSize(isHighLevel ? 12 : 6);
				final String color = getNodeColor(event);
				attributes.label(getEdgeLabel(event, color)).fillColor(color);
			}
		};
	}

	private static boolean isStoryLineEvent(final BEvent bEvent) {
		return BpHelper.getLibraryName(bEvent).filter(libName -> "story-lines".equals(libName)).isPresent();
	}

	/**
	 * Matched by name prefix, so "StartSession" or "EndOfAction" followed by any text qualifies.
	 */
	private static boolean isStartSessionEvent(final BEvent bEvent) {
		return bEvent.getName().startsWith("StartSession");
	}

	private static boolean isEndSessionEvent(final BEvent bEvent) {
		return bEvent.getName().startsWith("EndOfAction");
	}
}
