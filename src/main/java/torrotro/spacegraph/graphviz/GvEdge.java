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
    private GvNode.Shape centralNodeShape;
    private boolean defaultStyle = true;

    public GvEdge(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * Copies all the attributes of {@code other} into this edge.
     */
    public GvEdge duplicateAttributes(GvEdge other) {
        // putAll overwrites keys this edge shares with other and keeps this edge's other keys;
        // keys already present keep their print position, and new keys are appended.
        atts.putAll(other.atts);
        return this;
    }

    public GvEdge arrowhead(ArrowType type) {
        // Enum names are lowercased for Graphviz, so None becomes "none".
        return add("arrowhead", type.name().toLowerCase());
    }

    public GvEdge style(Style aStyle) {
        // Dashed becomes "dashed".
        return add("style", aStyle.name().toLowerCase());
    }

    public GvEdge fontName(String font) {
        return add("fontname", font);
    }

    public GvEdge fontSize(int size) {
        return add("fontsize", Integer.toString(size));
    }

    public GvEdge labelToolTip(String tooltip) {
        return add("labeltooltip", tooltip);
    }

    /**
     * Returns null until fillColor has been set.
     */
    public String getFillColor() {
        return atts.get("fillcolor");
    }

    /**
     * Sets the shape of the node drawn in the middle of a labelled edge.
     */
    public GvEdge centralNodeShape(GvNode.Shape shape) {
        centralNodeShape = shape;
        return this;
    }

    public GvNode.Shape getCentralNodeShape() {
        return centralNodeShape;
    }

    public boolean isDefaultStyle() {
        return defaultStyle;
    }

    public void setDefaultStyle(boolean defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    @Override
    protected String dotElementCode() {
        // The ids are printed as given, so callers must pass valid Graphviz ids, such as the
        // numeric ids from BProgramStateSpace.idOf or quoted ones from GVUtils.sanitizeId.
        return from + " -> " + to;
    }
}
