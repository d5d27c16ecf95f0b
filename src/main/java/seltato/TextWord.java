/*
 * A word node built from glyphs, keeping a lowercase copy of its text for case-insensitive search;
 * weight 3 sets it apart from glyph nodes.
 */
package seltato;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class TextWord extends LayoutNode {
  private final String text;
  
  private final String lowerCaseText;
  
  private TextWord(String text, int lineIndex) {
    this.text = text;
    this.lowerCaseText = (text != null) ? text.toLowerCase() : null;
    this.depth = lineIndex;
    this.weight = 3;
  }
  
  /**
   * Bounds become the union of all glyph bounds and the page index the largest among the glyphs;
   * an empty list leaves the bounds null and the page index -1.
   */
  public TextWord(String text, int lineIndex, List<TextGlyph> chars) {
    this(text, lineIndex);
    Rectangle2D wb = null;
    int pageIndex = -1;
    for (TextGlyph glyph : chars) {
      if (wb == null)
        wb = glyph.getBounds(); 
      if (glyph.getPageIndex() > pageIndex)
        pageIndex = glyph.getPageIndex(); 
      Rectangle2D.union(wb, glyph.getBounds(), wb);
    } 
    setBounds(wb);
    setPageIndex(pageIndex);
    setChildren(chars);
  }
  
  public TextWord(String text, Rectangle2D wb) {
    this(text, -1);
    setBounds(wb);
    setPageIndex(-1);
  }
  
  public String getText() {
    return this.text;
  }
  
  public String getLowerCaseText() {
    return this.lowerCaseText;
  }
  
  @Override
  public String toString() {
    return this.text;
  }
}
