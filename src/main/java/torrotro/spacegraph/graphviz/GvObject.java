// SKELETON
package torrotro.spacegraph.graphviz;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the Graphviz elements: an ordered attribute map printed as DOT.
 */
public abstract class GvObject<T extends GvObject<T>> {

    protected Map<String, String> atts = new LinkedHashMap<>();

    protected abstract String dotElementCode();

    @SuppressWarnings("unchecked")
    protected T add(String key, String value) {
        atts.put(key, value);
        return (T) this;
    }

    public T label(String label) {
        return add("label", label);
    }

    public String getLabel() {
        return atts.get("label");
    }

    public T color(String color) {
        return add("color", color);
    }

    public T penwidth(double width) {
        throw new UnsupportedOperationException("not yet");
    }

    public T fillColor(String color) {
        return add("fillcolor", color);
    }

    public String getFillColor() {
        return atts.get("fillcolor");
    }

    public T fontColor(String color) {
        return add("fontcolor", color);
    }

    public void setMetadata(String key, Object value) {
        throw new UnsupportedOperationException("not yet");
    }

    public Object getMetadata(String key) {
        throw new UnsupportedOperationException("not yet");
    }

    public boolean hasAttributes() {
        return !atts.isEmpty();
    }

    public String toDot() {
        throw new UnsupportedOperationException("not yet");
    }
}
