package torrotro.spacegraph.graphviz;

/**
 * Escaping of values written into Graphviz code.
 */
public class GVUtils {

    /**
     * @return {@code s} escaped for use between double quotes.
     */
    public static String sanitizeString(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
    }

    /**
     * @return {@code s} as a quoted Graphviz id.
     */
    public static String sanitizeId(String s) {
        return "\"" + sanitizeString(s) + "\"";
    }

    /**
     * @return The HTML-like label {@code s}, with ampersands that start no entity escaped.
     */
    public static String sanitizeHtml(String s) {
        return s.replaceAll("&(?!#?\\w+;)", "&amp;");
    }
}
