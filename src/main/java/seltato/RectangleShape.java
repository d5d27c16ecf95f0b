/*
 * Draws a rectangle into the page content, filled, stroked or both depending on which colours are
 * set. It needs a positive size and at least one colour.
 */
package seltato;

import java.awt.Rectangle;

public class RectangleShape extends PageElement {

    @Override
    public void validate() {
        super.validate();

        if(this.getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");
        if(this.getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");

        if(this.fillColor == null && this.strokeColor == null)
            throw new IllegalStateException("Both fillColor and strokeColor cannot be null");


    }

    @Override
    public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder destContentBuilder) {
        super.appendContent(documentBuilder, page, destContentBuilder);
        // Colours are set before the path: between re and its painting operator only path operators may stand.
        if(this.fillColor != null)
            destContentBuilder.append(ColorOperators.toOperands(this.fillColor)).append(" ").append("rg").append("\n");
        if(this.strokeColor != null)
            destContentBuilder.append(ColorOperators.toOperands(this.strokeColor)).append(" ").append("RG").append("\n");
        // After the flip, rect.y is the top edge, so re gets y - height as its lower-left y. For
        // example, page 800 and bounds (10,20,100,50) give 10 730 100 50 re.
        Rectangle rect = page.toPdfRect(this.getBounds());
        destContentBuilder.append(rect.x).append(" ")
                .append(rect.y - rect.height).append(" ")
                .append(rect.width).append(" ")
                .append(rect.height).append(" ")
                .append("re").append("\n");

        // f fills only, S strokes only and B does both. validate rules out both colours being
        // null, so the final branch is reached only when both are set.
        if(fillColor != null && strokeColor == null){
            destContentBuilder.append("f").append("\n");
        }else if(strokeColor != null && fillColor == null){
            destContentBuilder.append("S").append("\n");
        }else{
            destContentBuilder.append("B").append("\n");
        }
    }

}
