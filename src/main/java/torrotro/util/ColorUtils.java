// SKELETON
package torrotro.util;

import java.awt.Color;

/**
 * Colour helpers for the state space graphs.
 */
public class ColorUtils {

    public static String getForegroundColor(String background) {
        throw new UnsupportedOperationException("not yet");
    }

    public static Color getHSV(int index) {
        throw new UnsupportedOperationException("not yet");
    }

    public static String toHexColor(Color color) {
        throw new UnsupportedOperationException("not yet");
    }
}
