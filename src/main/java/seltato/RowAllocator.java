/*
 * Assigns rectangles to horizontal bands by their vertical extent, returning a band number from 1
 * up; a box joins the first band it fits or nearly fits, widening that band, and otherwise opens a
 * new one. Bands live in a HashMap and are never removed, so numbers stay consecutive, and which
 * of several matching bands wins follows the map's iteration order.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

public class RowAllocator {

    private Map<Integer, Interval> bands = new HashMap<>();

    public int assignRow(Rectangle2D bnd) {
        // Passes the top edge y and the bottom edge y plus height.
        return findBand(bnd.getY(), bnd.getHeight() + bnd.getY());
    }

    // Joins the vertical range to an overlapping band, widening it where needed, or opens a new band.
    private final int findBand(double yVertexTopLeft, double yVertexBottomRight) {
        for (Map.Entry<Integer, Interval> entry : bands.entrySet()) {
            Interval iv = entry.getValue();
            if (yVertexTopLeft >= iv.top && yVertexBottomRight <= iv.bottom) {
                return entry.getKey();
            }
            if (yVertexTopLeft < iv.top && yVertexBottomRight > iv.bottom) {
                iv.top = yVertexTopLeft;
                iv.bottom = yVertexBottomRight;
                return entry.getKey();
            }
            // A box may reach above the band top, or below its bottom, by less than a third of the
            // band height: for a band from 0 to 30, -5 to 28 moves the top to -5, 5 to 39 moves
            // the bottom to 39, and -15 to 30 matches neither.
            final double _2nd3rd = (iv.bottom - iv.top) / 3.0;
            if (yVertexTopLeft + _2nd3rd > iv.top && yVertexBottomRight <= iv.bottom) {
                iv.top = yVertexTopLeft;
                return entry.getKey();
            }
            if (yVertexTopLeft >= iv.top && yVertexBottomRight - _2nd3rd < iv.bottom) {
                iv.bottom = yVertexBottomRight;
                return entry.getKey();
            }
        }
        // New band numbers follow the map size, so the first band is 1.
        final int goodRow = bands.size() + 1;
        bands.put(goodRow, new Interval(yVertexTopLeft, yVertexBottomRight));
        return goodRow;
    }

    private class Interval {

        private double top;
        private double bottom;

        private Interval(double top, double bottom) {
            this.top = top;
            this.bottom = bottom;
        }

    }
}
