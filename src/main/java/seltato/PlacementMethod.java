/*
 * Base for signature placement strategies: subclasses produce scored candidates for a page, and
 * this class positions boxes, scores nodes and picks the best candidate. configure sets the box
 * size and alignment and must run before positionBox can build boxes, and configureAnchor
 * optionally adds a similarity factor to scoring. placeBest keeps per-instance state across calls,
 * both the positions already chosen and the best over all pages, so one instance gathers results
 * over a run of pages.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class PlacementMethod {
    private double width;
    private double height;
    private HorizontalAlignment horizontalAlignment;
    private VerticalAlignment verticalAlignment;
    /**
     * Two fixed scoring methods whose scores are added for each candidate.
     */
    private final ScoringMethod[] scoringMethods = new ScoringMethod[2];
    /**
     * Positions chosen by placeBest when duplicates are not allowed; later calls skip any
     * candidate on the same page with equal bounds.
     */
    private final List<PdfSigPosition> usedPositions = new ArrayList<PdfSigPosition>();
    private PdfSigPosition bestPosition;
    private long anchorPage;
    private long anchorX;
    private long anchorY;
    private long expectedWidth;
    private long expectedHeight;
    private long anchorPageWidth;
    private long anchorPageHeight;
    private boolean anchorScoring;

    protected PlacementMethod() {
        this.scoringMethods[0] = new OverlapAlignment();
        this.scoringMethods[1] = new BelowLineAlignment();
    }

    public abstract List<? extends PdfSigPosition> findCandidates(PageTextIndex index);

    public void configure(double width, double height, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment) {
        this.width = width;
        this.height = height;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
    }

    /**
     * anchorY comes before anchorX in the parameters. The expected sizes and the page dimensions
     * feed the ratio-based terms of the anchor similarity.
     */
    public void configureAnchor(long anchorPage, long anchorY, long anchorX, long expectedWidth, long expectedHeight, long pageWidth, long pageHeight, boolean useAnchorScoring) {
        this.anchorPage = anchorPage;
        this.anchorY = anchorY;
        this.anchorX = anchorX;

        this.expectedWidth = expectedWidth;
        this.expectedHeight = expectedHeight;

        this.anchorPageWidth = pageWidth;
        this.anchorPageHeight = pageHeight;

        this.anchorScoring = useAnchorScoring;
    }

    public PdfSigPosition placeBest(PageTextIndex index, boolean allowDuplicate) {
        PdfSigPosition bestPlacement = null;
        float bestScore = 0.0F;

        for (PdfSigPosition placement : findCandidates(index)) {
            // The first unique candidate is always taken, even with score 0, and after that only a
            // strictly higher score replaces it, so for scores 0.4, 0.7, 0.7 the first 0.7 wins.
            // If the first candidate is a duplicate, the next one is still taken regardless of its
            // score.
            if (placement.getScore() > bestScore || bestPlacement == null) {
                boolean isUnique = true;

                // Check if same position is already used
                if (!allowDuplicate) {
                    for (PdfSigPosition prevPlacement : usedPositions) {
                        if (prevPlacement.getPage() == placement.getPage() && prevPlacement.getBounds().equals(placement.getBounds())) {
                            isUnique = false;
                            break;
                        }
                    }
                }

                // Save the current position if it is either unique or duplicates are allowed
                if (isUnique) {
                    bestPlacement = placement;
                    bestScore = placement.getScore();
                }
            }
        }

        // Unless duplicates are allowed, remember the chosen position so later calls skip it
        if (!allowDuplicate && bestPlacement != null) {
            usedPositions.add(bestPlacement);
        }

        // Save the overall best position (in all pages)
        if (bestPlacement != null) {
            // bestPosition changes only on a strictly higher score, so an equal score on a later
            // page keeps the earlier position.
            if (bestPosition == null) {
                bestPosition = bestPlacement;
            } else if (bestPosition.getScore() < bestPlacement.getScore()) {
                bestPosition = bestPlacement;
            }
        }
        return bestPlacement;
    }

    public PdfSigPosition getBest() {
        return bestPosition;
    }

    /**
     * Here y grows downward: TOP puts the box above the reference with a 5-unit gap, and BOTTOM
     * puts it below with the same gap. Example: a reference at x 100, y 200, width 50, height 10
     * with an 80 by 30 box under CENTER and BOTTOM gives x 125 - 40 = 85 and y 210 + 5 = 215. If
     * either alignment is unset, the reference itself is returned.
     */
    public Rectangle2D positionBox(PageTextIndex index, Rectangle2D reference) {
        double boxX = 0.0, boxY = 0.0;
        //noinspection all
        if (this.horizontalAlignment != null) {
            switch (this.horizontalAlignment) {
                case START:
                    boxX = reference.getMinX();
                    break;
                case END:
                    boxX = reference.getMaxX() - this.width;
                    break;
                case LEFT:
                    boxX = reference.getMinX() - this.width;
                    break;
                case RIGHT:
                    boxX = reference.getMaxX();
                    break;
                case CENTER:
                    boxX = reference.getCenterX() - this.width / 2.0D;
                    break;
            }
        }

        //noinspection all
        if (this.verticalAlignment != null) {
            switch (this.verticalAlignment) {
                case TOP:
                    boxY = reference.getMinY() - this.height - 5.0D;
                    break;
                case BOTTOM:
                    boxY = reference.getMaxY() + 5.0D;
                    break;
                case CENTER:
                    boxY = reference.getCenterY() - this.height / 2.0D;
                    break;
            }
        }

        if ((this.horizontalAlignment != null) && (this.verticalAlignment != null)) {
            Rectangle2D box = new Rectangle2D.Double(boxX, boxY, this.width, this.height);
            // Negative coordinates are clamped to zero before the right and bottom shifts are
            // applied.
            if (box.getMinX() < 0.0D) {
                box.setFrame(0.0D, box.getMinY(), box.getWidth(), box.getHeight());
            }
            if (box.getMinY() < 0.0D) {
                box.setFrame(box.getMinX(), 0.0D, box.getWidth(), box.getHeight());
            }

            // if beyond right border of page, move left
            {
                double delta = box.getMaxX() - index.getPageRotation();
                if (delta > 0.0D) {
                    box.setFrame(box.getMinX() - delta,
                            box.getMinY(),
                            box.getWidth(),
                            box.getHeight());
                }
            }

            // if beyond bottom border of page, move up
            {
                double delta = box.getMaxY() - index.getPageHeight();
                if (delta > 0.0D) {
                    box.setFrame(box.getMinX(),
                            box.getMinY() - delta,
                            box.getWidth(),
                            box.getHeight());
                }
            }
            return box;
        }

        return reference;
    }

    protected float scoreCandidate(PageTextIndex index, LayoutNode node) {
        float score = 0.0F;

        // Both methods see the same box built from the node's bounds, and their scores add up to
        // the base score.
        for (ScoringMethod scoringMethod : this.scoringMethods) {
            Rectangle2D box = positionBox(index, node.getBounds());
            if (box != null) {
                score += scoringMethod.score(node, index, box);
            }
        }

        if (this.anchorScoring) {
            // The similarity is clamped to 0..1, so anchor scoring can only keep or lower the base
            // score.
            score *= anchorSimilarity(node, index);
        }

        return score;
    }

    // Rates how close the node is to the configured anchor in page, position and size;
    // a node just across a page break from the anchor counts as nearly the same place.
    private final float anchorSimilarity(@NotNull LayoutNode node, @NotNull PageTextIndex index) {
        // Example with both page heights 800: the vertical scale is 800 × 0.1 = 80, so a node 40
        // units from the anchor scores 1/(1 + 0.5) ≈ 0.67. A page one away from the anchor's page
        // scores 0.5.
        float pageScore = 1.0F / (1.0F + Math.abs(this.anchorPage - index.getPageIndex()));

        float pageHeight = index.getPageHeight();
        float anchorOffsetY = (float) (this.anchorPage * this.anchorPageHeight + this.anchorY);
        float nodeOffsetY = (float) (index.getPageIndex() * pageHeight + node.getBounds().getY());
        float verticalScore = 1.0F / (1.0F + Math.abs(anchorOffsetY - nodeOffsetY) / ((this.anchorPageHeight + pageHeight) / 2.0F * 0.1F));

        float pageWidth = index.getPageRotation();

        float horizontalScore = 1.0F / (1.0F + (float) Math.abs(this.anchorX - node.getBounds().getX()) / ((this.anchorPageWidth + pageWidth) / 2.0F * 0.1F));

        float widthDelta = (float) Math.abs(this.expectedWidth - node.getBounds().getWidth());
        float heightDelta = (float) Math.abs(this.expectedHeight - node.getBounds().getHeight());
        // Each size term is 1 for an exact match and falls as the difference grows relative to the
        // expected size, whose divisor is held at 1 or more. A width of 150 against an expected
        // 100 gives 1/(1 + 0.5) ≈ 0.67.
        float sizeScore = (1.0F / (1.0F + widthDelta / Math.max(1.0F, (float) this.expectedWidth)) + 1.0F / (1.0F + heightDelta / Math.max(1.0F, (float) this.expectedHeight))) / 2.0F;

        boolean anchorNearBottom = this.anchorY > this.anchorPageHeight * 0.75F;
        boolean nodeNearTop = node.getBounds().getY() < pageHeight * 0.25F;
        boolean anchorNearTop = this.anchorY < this.anchorPageHeight * 0.25F;
        boolean nodeNearBottom = node.getBounds().getY() > pageHeight * 0.75F;
        // A continuation means the anchor is in the bottom quarter and the node in the top quarter
        // of the next page, or the reverse on the previous page.
        boolean continuesAcrossPages = ((anchorNearBottom & nodeNearTop) && (index.getPageIndex() == this.anchorPage + 1L)) || ((anchorNearTop & nodeNearBottom) && (index.getPageIndex() == this.anchorPage - 1L));

        if (continuesAcrossPages) {
            pageScore = 0.95F;
            verticalScore = Math.max(verticalScore, 0.85F);
        }

        // The weights 0.2, 0.5, 0.15 and 0.15 add up to 1.0, so vertical distance counts most, and
        // all terms at 1 give exactly 1.
        return Math.min(1.0F, Math.max(0.0F, 0.2F * pageScore + 0.5F * verticalScore + 0.15F * horizontalScore + 0.15F * sizeScore));
    }

    protected HorizontalAlignment getHorizontalAlignment() {
        return this.horizontalAlignment;
    }

    protected VerticalAlignment getVerticalAlignment() {
        return this.verticalAlignment;
    }
}
