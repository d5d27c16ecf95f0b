/*
 * A page-layout node of weight 2 for one decoded character, keeping its CharPosition, caching the
 * first character of its text as the initial that isSpace tests, and carrying an index that starts
 * at 0.
 */
package seltato;

import java.awt.geom.Rectangle2D;

public class TextGlyph extends LayoutNode {

    private final CharPosition token;
    private final char initial;
    private int index;

    public TextGlyph(Rectangle2D bnd, int pageIndex, CharPosition token) {
        super(bnd, pageIndex);
        this.token = token;
        // The token's text must not be empty, since its first character is read here.
        initial = token.getText().charAt(0);
        weight = 2;
        index = 0;
    }

    public char getInitial() {
        return initial;
    }

    @Override
    public String toString() {
        return token.getText();
    }

    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSpace() {
        return ' ' == initial;
    }

    public CharPosition getToken() {
        return token;
    }
}
