/*
 * A layout node of weight 4 for a line of text, whose bounds and page index come from the words it
 * holds as children.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

public class TextLine extends LayoutNode {

    private final String text;

    /**
     * A single word gives the line its own bounds and page index directly.
     */
    public TextLine(String text, TextWord word) {
        this.text = text;
        weight = 4;
        setBounds(word.getBounds());
        setPageIndex(word.getPageIndex());
        setChildren(Collections.singletonList(word));
    }

    /**
     * Bounds grow to the union of all word bounds and the page index is the highest among the
     * words; an empty list leaves the bounds null and the page index -1.
     */
    public TextLine(String text, List<TextWord> list) {
        this.text = text;
        weight = 4;
        Rectangle2D bnd = null;
        int maxPageIndex = -1;
        for (TextWord word : list) {
            if (null == bnd) {
                bnd = word.getBounds();
            }
            if (word.getPageIndex() > maxPageIndex) {
                maxPageIndex = word.getPageIndex();
            }
            Rectangle2D.union(bnd, word.getBounds(), bnd);
        }
        setBounds(bnd);
        setPageIndex(maxPageIndex);
        setChildren(list);
    }

    @Override
    public String toString() {
        return text;
    }

}
