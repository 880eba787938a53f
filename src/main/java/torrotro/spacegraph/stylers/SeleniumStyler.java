/*
 * Labels state-space edges for Selenium library events with a Graphviz HTML-like label made of
 * stacked font runs: the session, the event name, the selectors, and one extra field that depends
 * on the event type. Other edges and all nodes are left untouched, and no state is kept between
 * calls.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import torrotro.libraries.selenium.SeleniumLibrary;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

public class SeleniumStyler implements Styler {

	/**
	 * SECONDARY colors the smaller lines (session, selectors, extra data), while PRIMARY colors
	 * the event name.
	 */
	static final String SECONDARY = "#49AAFF";
	static final String PRIMARY = "#0087E5";

	@Override
	public void style(final GvGraph stateSpaceAttributes) {
		//do nothing
	}

	@Override
	public StateSpaceNode.Visitor visitorWith(final GvNode nodeAttributes) {
		return NULL_NODE_VISITOR;
	}

	@Override
	public StateSpaceEdge.Visitor visitorWith(final GvEdge attributes) {
		return bEventEdge -> {
			final BEvent bEvent = bEventEdge.getBEvent();
			if (SeleniumLibrary.isSeleniumEvent(bEvent)) {
				attributes.label(getSeleniumLabel(bEvent));
			}
		};
	}

	private String getSeleniumLabel(final BEvent  event) {

		final StringBuilder sb = new StringBuilder();

		// Keeps the part of the event name before the first '[', so "Click[x]" gives "Click"; a
		// name without '[' is kept whole.
		final String name = event.getName().split("\\[")[0];
		final NativeObject data = (NativeObject) event.getData();
		final String session = String.valueOf(data.get("session"));
		final String type = String.valueOf(data.get("type"));
		//noinspection unchecked
		final List<String> selectors = (List<String>) Optional.ofNullable(data.get("selectors"))
				.map(s -> (List) ((NativeArray) s).stream().collect(Collectors.toList()))
				.orElse(new ArrayList<>());

		sb.append("<");
		sb.append("<font point-size='9' color='").append(SECONDARY).append("'>").append(StringUtils.htmlSanitize(session, true)).append("</font>");
		sb.append("<br/>");
		sb.append("<font point-size='10' color='").append(PRIMARY).append("'>").append(StringUtils.htmlSanitize(name, true)).append("</font>");

		// The selector line appears only when the list is non-empty and no entry is blank, so a
		// single blank selector hides all of them.
		if (!selectors.isEmpty() && !selectors.stream().anyMatch(StringUtils::isBlank)) {
			sb.append("<br/><font point-size='9' color='").append(SECONDARY).append("'>").append(StringUtils.htmlSanitize(StringUtils.listToString(selectors), true)).append("</font>");
		}

		// The if-else chain below puts at most one entry here; types it does not list leave the
		// map empty and add no extra line.
		final Map<String, String> extraData = new HashMap<>();

		if ("AssertText".equals(type)) {
			final String expectedText = Optional.ofNullable(data.get("text")).map(String::valueOf).orElse("");
			extraData.put("expected", expectedText);
		} else if ("PutPropertyInDom".equals(type)) {
			final String property = Optional.ofNullable(data.get("property")).map(String::valueOf).orElse("");
			extraData.put("property", property);
		} else if ("SelectByValue".equals(type)) {
			final String value = Optional.ofNullable(data.get("value")).map(String::valueOf).orElse("");
			extraData.put("value", value);
		} else if ("SelectByVisibleText".equals(type)) {
			final String text = Optional.ofNullable(data.get("text")).map(String::valueOf).orElse("");
			extraData.put("text", text);
		} else if ("Sleep".equals(type)) {
			// Sleep reads its duration from the "text" field and appends " msec", so 500 becomes
			// "duration: 500 msec".
			final String duration = Optional.ofNullable(data.get("text")).map(String::valueOf).orElse("");
			extraData.put("duration", duration +" msec");
		} else if ("WriteText".equals(type)) {
			final String text = Optional.ofNullable(data.get("text")).map(String::valueOf).orElse("");
			extraData.put("text", text);
		}


		if (!extraData.isEmpty()) {
			sb.append("<br/><font point-size='9' color='").append(SECONDARY).append("'>");
			// Counts down so that a <br/> goes between entries but not after the last one.
			int cnt = extraData.size();
			for (final Map.Entry<String, String> ent : extraData.entrySet()) {
				sb.append(ent.getKey()).append(": ");
				if (ent.getValue() != null) {
					// Values are hyphenated at EDGE_TEXT_MAX_WIDTH before sanitizing; a missing
					// field was already mapped to an empty string above.
					sb.append(StringUtils.htmlSanitize(StringUtils.hyphenate(ent.getValue(), Styler.EDGE_TEXT_MAX_WIDTH, "\n"), true));
				} else {
					sb.append("null");
				}
				if (--cnt > 0) {
					sb.append("<br/>");
				}
			}

			sb.append("</font>");
		}

		sb.append(">");

		return sb.toString();

	}
}
