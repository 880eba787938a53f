// SKELETON
package torrotro.spacegraph.graphviz;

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

    public GvNode(String anId) {
        id = anId;
    }

    public String getId() {
        return id;
    }

    public GvNode shape(Shape aShape) {
        return add("shape", aShape.name());
    }

    public Shape getShape() {
        throw new UnsupportedOperationException("not yet");
    }

    public GvNode style(Style aStyle) {
        throw new UnsupportedOperationException("not yet");
    }

    public GvNode peripheries(int count) {
        return add("peripheries", Integer.toString(count));
    }

    public GvNode orientation(int degrees) {
        return add("orientation", Integer.toString(degrees));
    }

    @Override
    protected String dotElementCode() {
        throw new UnsupportedOperationException("not yet");
    }
}
