/*
 * Scores a signature box by a flat rule near it, from 0 to 500. A rule is an underscore-only word
 * or a plain LayoutNode at most 5 units tall, with its maximum y not above the box's minimum y and
 * an x span that overlaps the box. The first such rule in index order that lies within 25 units
 * decides the score; with none, the minimum 0 is returned.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class BelowLineAlignment extends ScoringMethod {
    public BelowLineAlignment() {
        super(0, 500);
    }

    @Override
    public float score(LayoutNode signatureBoxNode, PageTextIndex pdfLayoutIndexer, Rectangle2D candidateBounds) {
        List<LayoutNode> pageNodes = pdfLayoutIndexer.getItems();
        Rectangle2D box = signatureBoxNode.getBounds();
        // if this is above a line, it's more likely that it's in the correct spot
        for (LayoutNode pageNode : pageNodes) {
            if (pageNode == null) {
                continue;
            }

            // Only two kinds of node qualify: a non-empty TextWord made entirely of '_'
            // characters, or a node whose class is exactly LayoutNode. Other subclasses fall to
            // the else branch and are skipped.
            if (pageNode instanceof TextWord) {
                TextWord word = (TextWord) pageNode;
                // empty words are skipped
                if (word.getText().isEmpty()) {
                    continue;
                }
                boolean allUnderscores = true;
                for (char c : word.getText().toCharArray()) {
                    if (c != '_') {
                        allUnderscores = false;
                        break;
                    }
                }

                if (!allUnderscores) {
                    continue;
                }
            } else if (!pageNode.getClass().equals(LayoutNode.class)) {
                continue;
            }

            Rectangle2D node = pageNode.getBounds();
            if (node.getHeight() > 5) {
                // only flat nodes look like a line
                continue;
            }
            if (node.getMaxY() > box.getMinY()) {
                continue;
            }

            boolean passes = box.intersectsLine(node.getMinX(), box.getCenterY(), node.getMaxX(), box.getCenterY());

            if (!passes) {
                continue;
            }

            // passes, now score
            double diff = Math.abs(box.getMinY() - node.getMaxY());
            if (diff > 25) {
                // too far from the line
                continue;
            }

            // A gap of 0 gives percent 1 and a score of 500 - 500 = 0; a gap of 10 gives 0.6 and
            // 500 - 300 = 200; a gap of 25 gives 0 and the full 500.
            double percent = 1 - (diff / 25);

            return getMaxValue() - ((float) Math.min(percent * getMaxValue(), getMaxValue()));
        }

        return getMinValue();
    }
}
