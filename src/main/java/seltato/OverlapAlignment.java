package seltato;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Scores from 0 to 1000, higher when the candidate covers less of what is already on the page.
 */
public class OverlapAlignment extends ScoringMethod {
    public OverlapAlignment() {
        super(0, 1000);
    }

    @Override
    public float score(LayoutNode node, PageTextIndex pdfLayoutIndexer, Rectangle2D candidateBounds) {
        List<LayoutNode> pageNodes = pdfLayoutIndexer.getItems();
        float overlapScore = 0;
        for (LayoutNode pageNode : pageNodes) {
            if (node.equals(pageNode)) {
                continue;
            }

            if (node.containsNode(pageNode)) {
                // ignore sub nodes of the node we're considering for possible placement
                continue;
            }

            // Nodes on other pages are ignored, as are the node itself and its sub nodes.
            if (pageNode != null && pageNode.getPageIndex() == node.getPageIndex()) {
                if (candidateBounds.intersects(pageNode.getBounds())) {
                    // overlap score is calculated by how much it overlaps what is already on the page
                    Rectangle2D overlap = candidateBounds.createIntersection(pageNode.getBounds());

                    double intersectScore = overlap.getWidth() * overlap.getHeight();
                    double areaScore = candidateBounds.getWidth() * candidateBounds.getHeight();

                    // Adds the overlapped area as a fraction of the candidate area. A 100x50
                    // candidate overlapping a 20x10 area adds 0.04.
                    overlapScore += (intersectScore / areaScore);
                }
            }
        }
        // less overlap gives a higher score, kept within the range 0 - max value
        return getMaxValue() - Math.min(getMaxValue() * overlapScore, 1000.0F);
    }

}
