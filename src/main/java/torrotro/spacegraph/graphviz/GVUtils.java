// SKELETON
package torrotro.spacegraph.graphviz;

/**
 * Escaping of strings written into DOT files.
 */
public class GVUtils {

    public static String sanitizeString(String str) {
        throw new UnsupportedOperationException("not yet");
    }

    public static String sanitizeId(String id) {
        throw new UnsupportedOperationException("not yet");
    }

    public static String sanitizeHtml(String html) {
        throw new UnsupportedOperationException("not yet");
    }
}
