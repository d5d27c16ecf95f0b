package seltato;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Colour operands of PDF content streams: "r g b" with components from 0 to 1, followed by rg
 * (fill) or RG (stroke).
 */
public final class ColorOperators {

    private ColorOperators() {
    }

    /**
     * The three RGB operands of a colour, such as "1 0.5 0"; black for null.
     */
    public static String toOperands(Color color) {
        if (color == null) {
            return "0 0 0";
        }
        return component(color.getRed()) + " " + component(color.getGreen()) + " " + component(color.getBlue());
    }

    /**
     * The operands of an RGB triple with components from 0 to 1.
     */
    public static String toOperands(float[] rgb) {
        if (rgb == null || rgb.length < 3) {
            return "0 0 0";
        }
        // Components after the third are ignored.
        return format(rgb[0]) + " " + format(rgb[1]) + " " + format(rgb[2]);
    }

    private static String component(int value) {
        // Example: 128 / 255 = 0.50196 gives "0.502"; 255 gives "1".
        return format(value / 255f);
    }

    private static String format(float value) {
        // Values out of range are clipped to 0 and 1. NaN passes through the clipping, and
        // BigDecimal rejects it with a NumberFormatException.
        final float clipped = Math.max(0f, Math.min(1f, value));
        return new BigDecimal(clipped).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
