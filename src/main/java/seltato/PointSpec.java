/*
 * Holds a left/top point as integers, with one flag saying whether they are percentages. parse
 * reads strings with an optional "%" or "px" suffix, and the rectangle constructor rounds the
 * rectangle's minimum corner.
 */
package seltato;

import java.awt.geom.Rectangle2D;

public class PointSpec {
    public final int left;
    public final int top;
    public final boolean percentage;

    public PointSpec(int left, int top, boolean percentage) {
        this.left = left;
        this.top = top;
        this.percentage = percentage;
    }

    public PointSpec(Rectangle2D bounds) {
        this((int) Math.round(bounds.getMinX()), (int) Math.round(bounds.getMinY()), false);
    }

    public static PointSpec parse(String left, String top) {
        int l = -1, t = -1;
        boolean p = false;
        // If either string is null, both values stay -1 and the flag stays false.
        if (left != null && top != null) {
            String left0 = left.trim();
            String top0 = top.trim();
            // The flag is shared, so "10%" with "20px" gives (10, 20, true). Non-integer text such
            // as "12.5" makes Integer.parseInt throw NumberFormatException.
            if (left0.endsWith("%")) {
                p = true;
                left0 = StringUtils.stripSuffix(left0, "%");
            } else if (left0.endsWith("px")) {
                left0 = StringUtils.stripSuffix(left0, "px");
            }

            if (top0.endsWith("%")) {
                p = true;
                top0 = StringUtils.stripSuffix(top0, "%");
            } else if (top0.endsWith("px")) {
                top0 = StringUtils.stripSuffix(top0, "px");
            }

            l = Integer.parseInt(left0);
            t = Integer.parseInt(top0);
        }

        return new PointSpec(l, t, p);
    }
}
