package seltato;

import java.awt.Color;

/**
 * Colours as the settings store them: "#RRGGBB" text, and as RGB triples with components from 0
 * to 1 as the signature appearance uses them.
 */
public final class SettingsUtil {

    private SettingsUtil() {
    }

    /**
     * The stored form "#RRGGBB" of an RGB triple.
     */
    public static String toSettingValue(float[] rgb) {
        return toSettingValue(toColorValue(rgb));
    }

    /**
     * The stored form "#RRGGBB" of a colour.
     */
    public static String toSettingValue(Color color) {
        if (color == null) {
            return null;
        }
        // Two upper-case hex digits per component: red 255, green 128, blue 0 give "#FF8000".
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * The colour of an RGB triple; components outside 0 to 1 are clipped.
     */
    public static Color toColorValue(float[] rgb) {
        if (rgb == null || rgb.length < 3) {
            return null;
        }
        // Color scales each component by 255 and rounds, so 0.5 becomes 128.
        return new Color(clip(rgb[0]), clip(rgb[1]), clip(rgb[2]));
    }

    /**
     * The RGB triple of a stored colour: "#RRGGBB", "RRGGBB" or three numbers from 0 to 1
     * separated by commas or spaces. Null for null or unreadable text.
     */
    public static float[] toColor(String value) {
        if (value == null) {
            return null;
        }
        final String text = value.trim();
        final String hex = text.startsWith("#") ? text.substring(1) : text;
        // Exactly six digits are required. The short form "#FFF" falls through to number parsing,
        // which gives null.
        if (hex.matches("[0-9A-Fa-f]{6}")) {
            final int rgb = Integer.parseInt(hex, 16);
            // Each byte is divided by 255: "#FF8000" gives 1.0, about 0.502, and 0.0. The results
            // cannot leave 0 to 1, so they are not clipped.
            return new float[] { ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f };
        }
        // This splits the trimmed text with its "#", so "#0.5 0.5 0.5" fails to parse and gives
        // null.
        final String[] parts = text.split("[,\\s]+");
        if (parts.length == 3) {
            try {
                return new float[] { clip(Float.parseFloat(parts[0])), clip(Float.parseFloat(parts[1])),
                        clip(Float.parseFloat(parts[2])) };
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static float clip(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
