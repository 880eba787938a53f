/*
 * Derives a file suffix from a mime type, and gives an empty suffix for null or unknown types.
 */
package torrotro.util;

import java.util.Map;

public class FileUtils {

    private static final Map<String, String> SUFFIXES = Map.of(
            "text/plain", ".txt",
            "text/html", ".html",
            "text/xml", ".xml",
            "application/xml", ".xml",
            "application/json", ".json",
            "application/http", ".http",
            "image/png", ".png",
            "image/jpeg", ".jpg");

    /** The file suffix (with its dot) for a mime type; "" when unknown. */
    public static String mimeTypeToSuffix(String mimeType) {
        if (mimeType == null) return "";
        // Parameters after ';' are dropped and the case is folded. For example, "Text/HTML;
        // charset=UTF-8" gives ".html".
        String type = mimeType.split(";")[0].trim().toLowerCase();
        return SUFFIXES.getOrDefault(type, "");
    }
}
