/*
 * Relabels edges whose event comes from the bp-base library with an HTML-like label. The label is
 * a small grey line built from the event's type and name, followed by the event value when that is
 * non-blank. Other edges keep their attributes.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

/**
 * Apply modifications to a dot/graphviz graph AST. These modifications allow to better visualize
 * b-threads and their synchronization points based on the bp-base library.
 */
public class BpBaseStyler implements Styler {
    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return (bEventEdge) -> {
            // The library is found through BpHelper.getLibraryName; events with no library name
            // are left alone.
            if (isBpBaseEvent(bEventEdge.getBEvent())) {
                attributes.label(buildLabel(bEventEdge.getBEvent()));
            }
        };
    }

    private String buildLabel(BEvent bEvent) {
        // Treats the event data as a map; the entries read here are type, name and value.
        Map<String, CharSequence> bEventData = (Map<String, CharSequence>) bEvent.getData();
        // Without a type entry the top text is "", and any type not handled below is shown as it
        // is.
        String topText = bEventData.getOrDefault("type", "").toString();
        switch (topText) {
            case "selection":
                topText = bEventData.get("name").toString();
                break;
            case "inParallel-end":
                topText = "inParallel\ndone";
                break;
            case "maybe":
                topText = bEventData.get("name") != null
                        ? bEventData.get("name").toString()
                        : null;

                topText = topText != null
                        ? topText
                        : "maybe";

                // Example: name "ready" gives "ready?", and a missing name gives "maybe?".
                topText = topText.endsWith("?")
                        ? topText
                        : topText + "?";
                break;
        }

        Object value = bEventData.get("value");
        String valueStr;
        // For maybe events the value is read as a Boolean and shown as Yes or No; other values are
        // rendered by eventDataToHtml, limited to Styler.EDGE_TEXT_MAX_WIDTH.
        if (bEventData.containsKey("type") && bEventData.get("type").toString().equals("maybe")) {
            valueStr = (Boolean) value
                    ? "Yes"
                    : "No";
        }
        else {
            valueStr = value == null
                    ? ""
                    : eventDataToHtml(value, Styler.EDGE_TEXT_MAX_WIDTH);
        }

        StringBuilder sb = new StringBuilder();
        // The outer "<" and ">" make the label HTML-like; topText is sanitized here, while
        // valueStr is appended as already formed HTML.
        sb.append("<<font point-size='9' color='#888899'>").append(StringUtils.htmlSanitize(topText, true)).append("</font>");
        if (StringUtils.nonBlank(valueStr)) {
            sb.append("<br/><font color='#006688'>");
            sb.append(valueStr);
            sb.append("</font>");
        }

        sb.append(">");
        return sb.toString();
    }

    private boolean isBpBaseEvent(BEvent bEvent) {
        return BpHelper.getLibraryName(bEvent)
                .filter(lib -> "bp-base".equals(lib))
                .isPresent();
    }
}
