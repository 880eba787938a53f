package torrotro.util;

import java.awt.Color;

/**
 * Colors for the state space graphs.
 */
public class ColorUtils {

    private static final double GOLDEN_RATIO_CONJUGATE = 0.618033988749895;

    /**
     * @param background a Graphviz color: "#rrggbb[aa]" or a color name.
     * @return Black or white, whichever is more readable on {@code background}.
     */
    public static String getForegroundColor(String background) {
        Color bg = parse(background);
        if (bg == null) {
            return "#000000";
        }
        double luminance = (0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue()) / 255;
        return luminance > 0.5 ? "#000000" : "#FFFFFF";
    }

    /**
     * @param index any number; close numbers get far-apart hues.
     * @return A light color whose hue depends on {@code index}.
     */
    public static Color getHSV(int index) {
        double hue = (index * GOLDEN_RATIO_CONJUGATE) % 1.0;
        return Color.getHSBColor((float) hue, 0.45f, 0.95f);
    }

    public static String toHexColor(Color color) {
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    private static Color parse(String color) {
        if (color == null) {
            return null;
        }
        String c = color.trim();
        try {
            if (c.startsWith("#") && c.length() >= 7) {
                return new Color(Integer.parseInt(c.substring(1, 7), 16));
            }
            return (Color) Color.class.getField(c.toLowerCase()).get(null);
        } catch (ReflectiveOperationException | NumberFormatException e) {
            return null;
        }
    }
}
