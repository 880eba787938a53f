package torrotro.spacegraph.graphviz;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base of the Graphviz elements: attributes printed in the order they were first set, and
 * metadata that is never printed.
 *
 * @param <T> the concrete type, returned by the chained setters.
 */
public abstract class GvObject<T extends GvObject<T>> {

    /**
     * Setting an existing key again replaces its value but keeps its first position.
     */
    protected final Map<String, String> atts = new LinkedHashMap<>();
    private final Map<String, Object> metadata = new HashMap<>();

    protected abstract String dotElementCode();

    @SuppressWarnings("unchecked")
    protected T add(String key, String value) {
        // The cast holds because each subclass passes itself as T.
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

    public T fillColor(String color) {
        return add("fillcolor", color);
    }

    public T penwidth(double width) {
        // Whole numbers are printed without a fraction: 2.0 gives "2" and 1.5 gives "1.5".
        return add("penwidth", (width == Math.rint(width)) ? Long.toString((long) width) : Double.toString(width));
    }

    public boolean hasAttributes() {
        return !atts.isEmpty();
    }

    public void setMetadata(String key, Object value) {
        metadata.put(key, value);
    }

    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    public String toDot() {
        // With no attributes the output is just the element code and a semicolon, for example
        // "3;".
        if (atts.isEmpty()) {
            return dotElementCode() + ";";
        }
        // A label starting with "<" is treated as HTML-like and written unquoted, with only stray
        // ampersands escaped. Every other value is quoted and escaped. For example, label
        // "<b>A&B</b>" and color "red" print as: 3 [label=<b>A&amp;B</b>, color="red"];
        return atts.entrySet().stream()
                .map(e -> e.getKey() + "=" + ("label".equals(e.getKey()) && e.getValue().startsWith("<")
                        ? GVUtils.sanitizeHtml(e.getValue())
                        : "\"" + GVUtils.sanitizeString(e.getValue()) + "\""))
                .collect(Collectors.joining(", ", dotElementCode().trim() + " [", "];"));
    }
}
