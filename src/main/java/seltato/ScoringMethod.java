/*
 * Base for placement scorers. Each subclass fixes the minimum and maximum score in its
 * constructor, and score rates a candidate box for a node using the page's text index.
 */
package seltato;

import java.awt.geom.Rectangle2D;

public abstract class ScoringMethod {
    private final float minValue;
    private final float maxValue;

    // Min and max values for scores from this method.
    protected ScoringMethod(float minValue, float maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public abstract float score(LayoutNode node, PageTextIndex pdfLayoutIndexer, Rectangle2D candidate);

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }
}
