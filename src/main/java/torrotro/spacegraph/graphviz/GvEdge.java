// SKELETON
package torrotro.spacegraph.graphviz;

/**
 * A Graphviz edge.
 */
public class GvEdge extends GvObject<GvEdge> {

    public static enum ArrowType {
        None;
    }

    public static enum Style {
        Dashed;
    }

    private final String from;
    private final String to;

    public GvEdge(String aFrom, String aTo) {
        from = aFrom;
        to = aTo;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public GvEdge duplicateAttributes(GvEdge other) {
        throw new UnsupportedOperationException("not yet");
    }

    public GvEdge arrowhead(ArrowType anArrowType) {
        return add("arrowhead", anArrowType.name().toLowerCase());
    }

    public GvEdge style(Style aStyle) {
        return add("style", aStyle.name().toLowerCase());
    }

    public GvEdge fontName(String fontName) {
        return add("fontname", fontName);
    }

    public GvEdge fontSize(int size) {
        return add("fontsize", Integer.toString(size));
    }

    public GvEdge labelToolTip(String toolTip) {
        return add("labeltooltip", toolTip);
    }

    public GvEdge centralNodeShape(GvNode.Shape aShape) {
        throw new UnsupportedOperationException("not yet");
    }

    public GvNode.Shape getCentralNodeShape() {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isDefaultStyle() {
        throw new UnsupportedOperationException("not yet");
    }

    public void setDefaultStyle(boolean defaultStyle) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    protected String dotElementCode() {
        throw new UnsupportedOperationException("not yet");
    }
}
