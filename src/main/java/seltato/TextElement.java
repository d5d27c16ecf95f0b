/*
 * Writes multi-line text at its location in a standard font. Setting the text, font or size
 * recomputes the bounds from per-character widths. appendContent sets the fill colour from
 * strokeColor, selects the font through the page's font resources, and writes one Tm and one Tj
 * for each line.
 */
package seltato;

import java.awt.Color;
import java.awt.Point;

import seltato.Fonts.StandardFont;

public class TextElement extends PageElement {
    private String text;
    private StandardFont font;
    /**
     * Font size, which also serves as the height of each line.
     */
    private int fontSize;

    public TextElement() {
        // These setters run updateBounds while the text is still null; getLines then returns an
        // empty array, so the bounds stay 0 by 0.
        this.setFontSize(12);
        this.setStrokeColor(Color.BLACK);
        this.setFont(Fonts.StandardFont.Helvetica);
    }


    @Override
    public void validate() {
        super.validate();
        if(this.text == null)
            throw new IllegalStateException("text cannot be null");

        if(this.font == null)
            throw new IllegalStateException("font cannot be null");

        if(this.fontSize <= 0)
            throw new IllegalStateException("fontSize cannot be less than 0");

        if(this.strokeColor == null)
            throw new IllegalStateException("strokecolor cannot be null");
    }

    @Override
    public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder destContentBuilder) {
        super.appendContent(documentBuilder, page, destContentBuilder);

        // Glyphs are painted with the fill colour under the default render mode, so strokeColor is
        // set with rg rather than RG.
        destContentBuilder.append(ColorOperators.toOperands(this.strokeColor)).append(" ").append("rg").append("\n");
        int spaceWidth = 0;
        Point location = page.toPdfPoint(this.getLocation());

        destContentBuilder.append("BT").append("\n");
        destContentBuilder.append("/").append(page.getFontResourceName(this.font)).append(" ")
                .append(this.fontSize).append(" Tf").append("\n");
        String[] lines = this.getLines();
        for(int i = 0; i < lines.length; i++){
            // Each baseline sits one font size below the previous one, at y = top - fontSize * (i
            // + 1). For example, top 700 at size 12 gives 688, then 676. spaceWidth is 0 and adds
            // nothing.
            destContentBuilder.append("1 0 0  1 ").append(location.x).append(" ").append(location.y - (fontSize * (i + 1))  - spaceWidth).append(" Tm").append("\n");
            // Each line goes into a ( ) literal string, so its text is escaped first.
            destContentBuilder.append("(").append(PdfStrings.escapePdfString(lines[i], null)).append(") Tj").append("\n");
        }
        destContentBuilder.append("ET").append("\n");
    }

    private final String[] getLines() {
        if (this.getText() == null)
            return StringUtils.EMPTY_ARRAY;
        // split drops trailing empty strings, so a trailing newline adds no line: "a\n" gives
        // ["a"].
        return this.getText().split("\n");
    }

    /**
     * The width is that of the widest line and the height is the font size times the number of
     * lines, both cut to int. For example, two lines at size 12 give a height of 24. Only the size
     * changes, and the location is kept.
     */
    private final void updateBounds() {
        float widthSize = 0,
                heightSize = 0;
        for (String line : this.getLines()) {
            float lineWidth = 0;
            for (char c : line.toCharArray()) {
                lineWidth += Fonts.charWidth(this.getFont(), this.getFontSize(), c);
            }
            if (lineWidth > widthSize)
                widthSize = lineWidth;
            heightSize += this.getFontSize();
        }
        this.getBounds().setSize((int) widthSize, (int) heightSize);
    }

    public String getText() {
        return this.text;
    }

    public TextElement setText(String text) {
        this.text = text;
        this.updateBounds();
        return this;
    }

    public StandardFont getFont() {
        return this.font;
    }

    public TextElement setFont(StandardFont font) {
        this.font = font;
        this.updateBounds();
        return this;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public TextElement setFontSize(int fontSize) {
        this.fontSize = fontSize;
        this.updateBounds();
        return this;
    }

}
