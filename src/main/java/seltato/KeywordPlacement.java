/*
 * Finds signature candidates by searching a page's text index for a keyword. Each matching text
 * line is scored, a box is positioned next to the line's bounds using the configured size and
 * alignment, and the result becomes a TextAnnotation carrying the keyword; no matching line gives
 * an empty list.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class KeywordPlacement extends PlacementMethod {
    private final String keyword;

    public KeywordPlacement(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public List<? extends PdfSigPosition> findCandidates(PageTextIndex index) {
        ArrayList<TextAnnotation> positions = new ArrayList<>();
        List<TextLine> lines = index.search(this.keyword);

        for (TextLine textLine : lines) {
            float score = scoreCandidate(index, textLine);
            Rectangle2D box = positionBox(index, textLine.getBounds());
            positions.add(new TextAnnotation(index, box, score, getHorizontalAlignment(), getVerticalAlignment(), this.keyword));
        }

        return positions;
    }

    @Override
    public String toString() {
        return "PDFSigPosKeywordMethod(" + this.keyword + ")";
    }
}
