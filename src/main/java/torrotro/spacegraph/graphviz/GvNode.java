package torrotro.spacegraph.graphviz;

import java.util.Arrays;

/**
 * A Graphviz node.
 */
public class GvNode extends GvObject<GvNode> {

    public static enum Shape {
        point, circle, hexagon, box, Mdiamond, invhouse, cds, note;
    }

    public static enum Style {
        filled, rounded;
    }

    private final String id;
    private Shape shape;

    public GvNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public GvNode shape(Shape aShape) {
        shape = aShape;
        // The enum name is used verbatim, so mixed case such as "Mdiamond" is kept.
        return add("shape", aShape.name());
    }

    public Shape getShape() {
        return shape;
    }

    /**
     * Adds a style; styles accumulate (e.g. "rounded,filled").
     */
    public GvNode style(Style aStyle) {
        // Calling rounded and then filled gives "rounded,filled". Calling filled again leaves it
        // unchanged. The replaced value keeps its original place in the attribute order.
        String current = atts.get("style");
        if (current == null) {
            return add("style", aStyle.name());
        }
        return Arrays.asList(current.split(",")).contains(aStyle.name()) ? this : add("style", current + "," + aStyle.name());
    }

    public GvNode fontColor(String color) {
        return add("fontcolor", color);
    }

    public GvNode peripheries(int count) {
        return add("peripheries", Integer.toString(count));
    }

    public GvNode orientation(int degrees) {
        return add("orientation", Integer.toString(degrees));
    }

    @Override
    protected String dotElementCode() {
        // Printed raw, so the id must already be a valid Graphviz id.
        return id;
    }
}
