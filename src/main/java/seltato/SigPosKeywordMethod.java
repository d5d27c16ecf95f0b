/*
 * Finds signature box positions by matching a stored keyword layout. findCandidates anchors the
 * layout on each page node that matches the first keyword in class and truncated size, then
 * derives a trial box from that offset. It collects the non-glyph nodes the box intersects and
 * keeps the box only if matchesKeywords pairs them one to one with the keywords. Each match is
 * positioned, scored and returned.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Locates a signature box by a keyword layout. Each keyword's bounds are relative to the box
 * origin, and width and height give the box size.
 */
public class SigPosKeywordMethod extends PlacementMethod {
    private final int width;
    private final int height;

    private final List<LayoutNode> keywords;

    /**
     * The list is kept as given and must not be empty, since findCandidates reads its first
     * element.
     */
    public SigPosKeywordMethod(int width, int height, List<LayoutNode> matchNodes) {
        this.width = width;
        this.height = height;
        this.keywords = matchNodes;
    }
    @Override
    public List<? extends PdfSigPosition> findCandidates(PageTextIndex pageText) {
        pageText.groupWords();
        List<PdfSigPosition> candidateBounds = new ArrayList<>();
        List<LayoutNode> pageNodes = pageText.getItems();
        LayoutNode firstKeyword = keywords.get(0);
        // check each pageNode for a possible keyword match
        for (LayoutNode pageNode : pageNodes) {
            // should have right type and size to match
            if (firstKeyword.getClass().equals(pageNode.getClass()))  {

                // Sizes are compared after truncation to int, so a 40.9 by 12.2 node matches a
                // 40.1 by 12.8 keyword.
                if ((int) pageNode.getBounds().getWidth() == (int) firstKeyword.getBounds().getWidth() && (int) pageNode.getBounds().getHeight() == (int) firstKeyword.getBounds().getHeight()) {
                    // Keyword bounds are relative to the box origin, so subtracting gives the box
                    // corner: a node at (120, 300) and a keyword at (20, 10) put the box at (100,
                    // 290).
                    double offsetX = pageNode.getBounds().getMinX() - firstKeyword.getBounds().getMinX();
                    double offsetY = pageNode.getBounds().getMinY() - firstKeyword.getBounds().getMinY();
                    Rectangle2D candidateTrial = new Rectangle2D.Double();
                    candidateTrial.setFrame(offsetX, offsetY, width, height);
                    // Glyph nodes are left out, so only words and other nodes count toward the
                    // keyword total.
                    List<LayoutNode> possibleKeywords = pageNodes.stream().filter(n -> ! (n instanceof TextGlyph)).filter(n -> candidateTrial.intersects(n.getBounds()) ).collect(Collectors.toList());
                    if (matchesKeywords(candidateTrial, possibleKeywords)) {
                        Rectangle2D signatureBounds = candidateTrial.getBounds();
                        signatureBounds = positionBox(pageText, signatureBounds);
                        LayoutNode layoutNode = new LayoutNode(signatureBounds, possibleKeywords.get(0).getPageIndex(), possibleKeywords);
                        float score = scoreCandidate(pageText, layoutNode);
                        PdfSigPosition p = new PdfSigPosition(pageText, signatureBounds, score, getHorizontalAlignment(), getVerticalAlignment());
                        candidateBounds.add(p);
                    }

                }
            }
        }

        return candidateBounds;
    }

    /**
     * Pairs keywords and nodes one to one, greedily. Each pass takes the first remaining keyword
     * and finds the first remaining node with the same class and truncated size, within 5 units of
     * the expected spot and, for words, with the same text. Both are then removed.
     */
    private boolean matchesKeywords(Rectangle2D candidate, List<LayoutNode> possibleKeywords) {
        // if the sizes aren't the same, we can stop early
        if (possibleKeywords.size() != this.keywords.size()) {
            return false;
        }

        List<LayoutNode> remainingKeywords = new ArrayList<>(this.keywords);
        List<LayoutNode> remainingNodes = new ArrayList<>(possibleKeywords);
        boolean changed;
        do {
            changed = false;

            // If this keyword finds no partner, changed stays false and the loop ends with the
            // keyword left over, so the result is false. Keywords are never tried in another
            // order.
            LayoutNode firstKeyword = remainingKeywords.get(0);

            // check each pageNode for a possible keyword match
            for (LayoutNode node : remainingNodes) {
                // should have right type, text and size to match
                if (firstKeyword.getClass().equals(node.getClass()))  {

                    if ((int) node.getBounds().getWidth() == (int) firstKeyword.getBounds().getWidth() && (int) node.getBounds().getHeight() == (int) firstKeyword.getBounds().getHeight()) {
                        // The expected spot is the box corner plus the keyword's offset, matched
                        // within 5 units on each axis, so a node 5.5 units off is rejected.
                        double nodeX = candidate.getMinX() + firstKeyword.getBounds().getMinX();
                        double nodeY = candidate.getMinY() + firstKeyword.getBounds().getMinY();
                        if (Math.abs(node.getBounds().getMinX() - nodeX) > 5 || Math.abs(node.getBounds().getMinY() - nodeY) > 5) {
                            continue;
                        }
                        // if first keyword is text, make sure it matches as well
                        if (firstKeyword instanceof TextWord) {
                            TextWord keywordWord = (TextWord) firstKeyword;
                            TextWord nodeWord = (TextWord) node;
                            if (keywordWord.getText() == null || nodeWord.getText() == null) {
                                continue;
                            }
                            if (!keywordWord.getText().equals(nodeWord.getText())) {
                                continue;
                            }
                        }

                        remainingKeywords.remove(firstKeyword);
                        remainingNodes.remove(node);
                        changed = true;
                        break;
                    }
                }
            }
        } while (changed && !remainingNodes.isEmpty());

        // all keywords were matched
        return remainingKeywords.isEmpty();
    }


    @Override
    public String toString() {
        return "PDFSigPosKeywordMethod(" + keywords + ")";
    }

}
