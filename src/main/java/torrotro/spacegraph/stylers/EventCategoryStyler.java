/*
 * Labels and colours edges whose events come from the EventCategory library. Each label shows the
 * category in a small font above the event name and, if present, the event value. An explicit
 * "color" in the event data wins; otherwise the category name maps to a colour that is cached for
 * the life of the styler, so a category keeps one colour on every edge. Verbose puts the value on
 * the name line and adds a dump of the full event data.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.ColorUtils;
import torrotro.util.StringUtils;

/**
 * Renders the edges with a label represents the category and the following line the value
 * of the event
 */
public class EventCategoryStyler implements Styler {
	/**
	 * Cache from category name to hex colour, filled lazily by getColorFor.
	 */
	private final Map<String, String> colors = new HashMap<>();
	
	@Override
	public StateSpaceEdge.Visitor visitorWith(final GvEdge dotEdge) {
		return bEventEdge -> {
			BEvent bEvent = bEventEdge.getBEvent();
			if (BpHelper.getLibraryName(bEvent).filter(s -> s.equals("EventCategory")).isPresent()) {
				NativeObject data = (NativeObject) bEvent.getData();
				
				final String catName = data.get("category").toString();
				
				final String color = data.has("color", data) ? data.get("color").toString(): getColorFor(catName);
				dotEdge.label(createEventLabel(bEvent, data))
						.fillColor(color);
			}
		};
	}
	
	
	public String getColorFor(String catName) {
		if (colors.containsKey(catName)) {
			return colors.get(catName);
		} else {
			// The colour comes from the name's hashCode, so a given name gets the same colour even
			// across styler instances.
			colors.put(catName, ColorUtils.toHexColor(ColorUtils.getHSV(catName.hashCode())));
			return colors.get(catName);
		}
	}
	
	protected String createEventLabel(BEvent bEvent, NativeObject eventData) {
		String catName = eventData.get("category").toString();
		Object value = eventData.get("value");
		String nodeTitle = StringUtils.htmlSanitize(bEvent.getName(), true);
		if (value != null) {
			nodeTitle += "<br/>" + StringUtils.htmlSanitize(ScriptableUtils.stringify(value), true);
		}
		// A blank category is shown as "[blank category]" so the small header line never renders
		// empty.
		catName = StringUtils.nonBlank(catName) ? catName.trim() : "[blank category]";
		return "<<font point-size=\"9\">" + StringUtils.htmlSanitize(catName, true) + "</font><br/>" + nodeTitle + ">";
	}
	
	public static class Verbose extends EventCategoryStyler {
		
		@Override
		protected String createEventLabel(BEvent bEvent, NativeObject eventData) {
			String catName = eventData.get("category").toString();
			Object value = eventData.get("value");
			String nodeTitle = StringUtils.htmlSanitize(bEvent.getName(), true);
			if (value != null) {
				// Verbose joins the value to the name with a space and shows the category
				// untrimmed, because the next line has the full data dump.
				nodeTitle += " " + StringUtils.htmlSanitize(ScriptableUtils.stringify(value), true);
			}
			
			return "<<font point-size=\"9\">" + StringUtils.htmlSanitize(catName, true) + "</font><br/>" +
					nodeTitle + "<br/>" +
					"<font point-size=\"9\">" + eventDataToHtml(eventData, Styler.EDGE_TEXT_MAX_WIDTH) + "</font>>";
		}
	}
}
