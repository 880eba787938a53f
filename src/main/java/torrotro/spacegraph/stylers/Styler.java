package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

/**
 * Specifies how node and edges are to be styled.
 */
public interface Styler {

	/**
	 * Character counts after which hyphenate folds text onto a new line.
	 */
	int EDGE_TEXT_MAX_WIDTH = 20;
	int NODE_TEXT_MAX_WIDTH = 15;

	/**
	 * No-op visitors for stylers that leave edges or nodes untouched. Because they hold no state,
	 * one shared instance is enough.
	 */
	StateSpaceEdge.Visitor NULL_EDGE_VISITOR = (bEventEdge) -> {
	};

	StateSpaceNode.Visitor NULL_NODE_VISITOR = new StateSpaceNode.Visitor() {
		@Override
		public void visit(final BpssNode bpssNode) {
		}

		@Override
		public void visit(final BpssListNode bpssListNode) {
		}
	};


	default void style(final GvGraph stateSpaceAttributes) {
	}

	/**
	 * Used to style a node.
	 *
	 * @param attributes The node whose attributes are to be updated.
	 * @return A node visitor.
	 */
	default StateSpaceNode.Visitor visitorWith(GvNode attributes) {
		return NULL_NODE_VISITOR;
	}

	/**
	 * Used to style an edge.
	 *
	 * @param attributes The edge whose attributes are to be updated.
	 * @return An edge visitor.
	 */
	default StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return NULL_EDGE_VISITOR;
	}

	/**
	 * Returns the label of an event/
	 *
	 * @param evt An event.
	 * @return The label of the event.
	 */
	default String eventLabel(final BEvent evt) {
		final StringBuilder sb = new StringBuilder();
		// The outer "<" and ">" make this an HTML-like label. Data is appended only when its
		// rendering is non-blank.
		sb.append("<").append(StringUtils.htmlSanitize(evt.getName(), true));
		if (evt.getData() != null) {
			final String dataString = eventDataToHtml(evt.getData(), EDGE_TEXT_MAX_WIDTH);
			if (StringUtils.nonBlank(dataString)) {
				sb.append("<br/>").append("<font color=\"#444455\">").append(dataString).append("</font>");
			}
		}

		sb.append(">");

		return sb.toString();
	}

	/**
	 * stringify an event's data that may, or may not be a JS object.
	 *
	 * @param o     the data
	 * @param width the number of chars after when the string is to be folded using hyphens
	 * @return The styled data
	 */
	default String eventDataToHtml(final Object o, final int width) {

		// Branch order matters. NativeArray is a ScriptableObject and a List, and Rhino objects
		// also implement Map, so the JS checks must come before the Map, List and Set checks.
		// ConsString is converted to String so that it is hyphenated and sanitized.
		if (o == null) {
			return "«null»"; // let's you know you need to take care of this.
		} else if (o instanceof String) {
			return StringUtils.htmlSanitize(StringUtils.hyphenate((String) o, width, "\n"), true);
		} else if (o instanceof ConsString) {
			return eventDataToHtml(((ConsString) o).toString(), width);
		} else if (o instanceof NativeArray) {
			final NativeArray arr = (NativeArray) o;
			// Renders arrays with their indices. For example, ["a","b"] becomes "[0:a<br/>1:b]".
			return arr.getIndexIds().stream()
					.map(id -> id + ":" + eventDataToHtml(arr.get(id), width))
					.collect(Collectors.joining("<br/>", "[", "]"));
		} else if (o instanceof ScriptableObject) {
			final ScriptableObject so = (ScriptableObject) o;
			return Arrays.stream(so.getIds())
					.filter(id -> !id.toString().equals("type") || so.get(id) != null)
					.map(id -> StringUtils.htmlSanitize(id.toString(), true) + ": " + scriptableObjectSubStringify(so.get(id), width))
					.collect(Collectors.joining("<br/>"));
		} else if (o instanceof Object[]) {
			final Object[] objArr = (Object[]) o;
			return Arrays.stream(objArr)
					.map((Object so) -> eventDataToHtml(so, width))
					.collect(Collectors.joining(" <br/> ", "[", "]"));
		} else if (o instanceof Map) {
			final Map<?, ?> mp = (Map<?, ?>) o;
			return mp.entrySet().stream()
					.map(e -> StringUtils.htmlSanitize(e.getKey().toString(), true) + "&rarr;" + eventDataToHtml(e.getValue(), width))
					.collect(Collectors.joining("<br/>", "{", "}"));
		} else if (o instanceof List) {
			final List<?> ls = (List<?>) o;
			return ls.stream()
					.map(so -> eventDataToHtml(so, width))
					.collect(Collectors.joining(", ", "&lt;", "&gt;"));
		} else if (o instanceof Set) {
			final Set<?> ls = (Set<?>) o;
			return ls.stream()
					.map(so -> eventDataToHtml(so, width))
					.collect(Collectors.joining(", ", "{", "}"));
		} else {
			// Any other value is shown through toString, without hyphenation or sanitizing.
			return o.toString();
		}
	}

	private String scriptableObjectSubStringify(final Object o, final int width) {
		if (o == null) {
			return eventDataToHtml(o, width);
		}
		// Nested objects are wrapped in braces. For example, {a:{b:1}} renders as "a: {b: 1}",
		// while null still renders as «null».
		return (o instanceof ScriptableObject)
				? "{" + eventDataToHtml(o, width) + "}" // curly braces around nested objects
				: eventDataToHtml(o, width);
	}
}
