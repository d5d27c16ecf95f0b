/*
 * Base class for everything drawn on a PdfPage. It holds the bounds in page coordinates with a
 * top-left origin and the hooks the page calls while rendering: needsXObject and writeDictionary
 * for resources, appendContent for the content stream, and writeObjects for extra objects. Both
 * appendContent and writeObjects run validate first, so subclasses that call super get their
 * checks before any output.
 */
package seltato;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.ParseException;

public abstract class PageElement {

    /**
     * The setters setX, setY, setWidth and setHeight change this object in place. setBounds stores
     * the caller's object without copying it, so later changes to that object move the element.
     */
    private Rectangle bounds;
    private String name;
    protected Color fillColor;
    protected Color strokeColor;

    protected PageElement(){
        // Bounds exist from construction on, so the position and size setters can change them in
        // place.
        this.setBounds(new Rectangle());
    }

    public void validate(){

    }

    /**
     * When this returns true, PdfPage creates an XObject dictionary, fills it through
     * writeDictionary and gives the element a name.
     */
    public boolean needsXObject(){
        return false;
    }

    public void writeDictionary(PdfDictionary dictionary){

    }

    public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder destContentBuilder) {
        this.validate();
    }

    public void writeObjects(PdfDocumentBuilder documentBuilder, PdfPage page, PdfDocument pdfDocument) throws ParseException, PdfException {
        this.validate();
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public PageElement setBounds(Rectangle bounds) {
        this.bounds = bounds;
        return this;
    }

    public Point getLocation(){
        return this.getBounds().getLocation();
    }

    public PageElement setX(int value){
        this.bounds.setLocation(value, this.bounds.y);
        return this;
    }

    public PageElement setY(int value){
        this.bounds.setLocation(this.bounds.x, value);
        return this;
    }

    public int getWidth() {
        return this.bounds.width;
    }

    public PageElement setWidth(int width) {
        this.bounds.setSize(width, this.bounds.height);
        return this;
    }

    public int getHeight() {
        return bounds.height;
    }

    public PageElement setHeight(int height) {
        this.bounds.setSize(this.bounds.width, height);
        return this;
    }

    public PageElement setFillColor(Color backgroundColor) {
        this.fillColor = backgroundColor;
        return this;
    }

    public PageElement setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }


    /**
     * The name is the XObject resource key, and PdfPage sets it when it is null.
     */
    final String getName() {
        return name;
    }

    final PageElement setName(String name) {
        this.name = name;
        return this;
    }
}
