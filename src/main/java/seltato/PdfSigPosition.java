/*
 * Holds one scored signature placement: its bounds, score, alignments and the page details read
 * from the PageTextIndex at construction. toMap flattens it into a map with the score, page, x, y,
 * width and height.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PdfSigPosition {
    private final Rectangle2D bounds;
    private final float score;
    private final HorizontalAlignment matchType;
    private final VerticalAlignment verticalAlignment;
    private final int page;
    private final int pageWidth;
    private final int pageHeight;

    /**
     * Each float or double is cast to int, which truncates toward zero, so a score of 87.9 becomes
     * 87 and an x of -3.5 becomes -3. The bounds' minimum corner gives x and y.
     */
    public static Map<String, Object> toMap(@NotNull PdfSigPosition posVal) {
        Objects.requireNonNull(posVal, "Cannot convert PDFSigPosPosition to a map. PDFSigPosPosition is null.");
        Map<String, Object> positionMap = new HashMap<>();
        positionMap.put("score", (int) posVal.getScore());
        positionMap.put("page", posVal.getPage());
        positionMap.put("x", (int) posVal.getBounds().getMinX());
        positionMap.put("y", (int) posVal.getBounds().getMinY());
        positionMap.put("width", (int) posVal.getBounds().getWidth());
        positionMap.put("height", (int) posVal.getBounds().getHeight());

        return positionMap;
    }

    /**
     * Page fields are read from pageText once here; the bounds object is stored as given, not
     * copied.
     */
    public PdfSigPosition(PageTextIndex pageText, Rectangle2D bounds, float score, HorizontalAlignment matchType, VerticalAlignment verticalAlignment) {
        this.page = pageText.getPageIndex();
        this.pageWidth = pageText.getPageRotation();
        this.pageHeight = pageText.getPageHeight();
        this.bounds = bounds;
        this.score = score;
        this.matchType = matchType;
        this.verticalAlignment = verticalAlignment;
    }

    public Rectangle2D getBounds() {
        return this.bounds;
    }

    public float getScore() {
        return score;
    }

    public HorizontalAlignment getMatchType() {
        return matchType;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public int getPage() {
        return page;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }
}
