/*
 * Collects page elements and writes them into one page of a PdfDocument. attachDocument must be
 * called before render: it creates the page object and looks up its content stream and XObject
 * resources. render then makes three passes over the elements in insertion order. The first writes
 * XObject dictionaries for elements that need one, the second builds one content stream with each
 * element wrapped in q/Q, and the third writes each element's extra objects. toPdfPoint and
 * toPdfRect flip y from a top-left origin to PDF's bottom-left one.
 */
package seltato;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import seltato.Fonts.StandardFont;

public class PdfPage {

    private final int pageWidth, pageHeight, pageIndex;
    private final List<PageElement> elements;
    private PdfDocument document;
    /**
     * Set by attachDocument. If a lookup throws, the remaining fields stay null because the
     * ParseException is caught and dropped.
     */
    private PdfDictionary pageObject, contentStream, xObjectResources;
    /**
     * Supplies names "0", "1" and so on, counting separately on each page, for elements that need
     * an XObject but have no name.
     */
    private int imageCounter;

    public PdfPage(int width, int height, int pageIndex) {
        this.pageWidth = width;
        this.pageHeight = height;
        this.pageIndex = pageIndex;
        this.elements = new ArrayList<>();
    }

    public <T extends PageElement> T addElement(T element){
        this.elements.add(element);
        return element;
    }

    public void attachDocument(PdfDocument document){

        this.document = document;

        this.pageObject = this.document.addPage(this.pageWidth, this.pageHeight);
        try {
            this.contentStream = this.document.getTypedValue(pageObject, "Contents", PdfDictionary.class);
            PdfDictionary resources = this.document.getTypedValue(pageObject, "Resources", PdfDictionary.class);
            this.xObjectResources = this.document.getTypedValue(resources, "XObject", PdfDictionary.class);
        } catch (ParseException e) {
            return;
        }
    }

    public void render(PdfDocumentBuilder documentBuilder){

        //Create XObjects
        for(PageElement pageElement: elements){
            if(!pageElement.needsXObject())
                continue;
            PdfDictionary subDictionary = new PdfDictionary(this.document.getFile());
            pageElement.writeDictionary(subDictionary);
            // A name is given only after writeDictionary, and the counter advances only for
            // unnamed elements.
            if(pageElement.getName() == null){
                pageElement.setName(String.valueOf(this.imageCounter++));
            }
            this.document.createEntry(subDictionary);
            xObjectResources.put(pageElement.getName(), subDictionary.toReference());
        }


        //Append PageElement to ContentStream
        StringBuilder pageContentBuilder = new StringBuilder();
        for(PageElement element: elements){
            // q/Q keeps each element's graphics state changes, such as colours and the cm matrix,
            // from reaching the next element.
            pageContentBuilder.append("q").append("\n");
            element.appendContent(documentBuilder, this, pageContentBuilder);
            pageContentBuilder.append("Q").append("\n");
        }

        try {
            this.contentStream.setStream(pageContentBuilder.toString().getBytes(StandardCharsets.UTF_8), true);
        } catch (ParseException ex) {
            Logger.logError("Cannot create ContentDictionary of PDFCreatorPage!");
        }

        // Objects are written after the content stream. An exception in one element is logged and
        // the remaining elements still run.
        for(PageElement element: elements){
            try {
                element.writeObjects(documentBuilder, this, this.document);
            } catch (Exception ex) {
                Logger.logException(ex, "Cannot write object to document!");
            }
        }
    }

    public Point toPdfPoint(Point inPoint){
        Point outPoint = new Point(inPoint);
        // Only y is flipped, and the input point is copied first. For example, page height 800 and
        // y 100 give 700.
        outPoint.y = this.pageHeight - inPoint.y;
        return outPoint;
    }

    public Rectangle toPdfRect(Rectangle inRect){
        // Only the location is flipped and the size is kept, so the result's y is the top edge and
        // callers subtract the height to get the bottom.
        Rectangle outRect = new Rectangle(inRect);
        outRect.setLocation(toPdfPoint(outRect.getLocation()));
        return outRect;
    }

    /**
     * Registers the font in the page's Font resources through addFont and returns its resource
     * name, or null when a lookup fails.
     */
    public String getFontResourceName(StandardFont standardFont) {
        try {
            PdfDictionary resources = document.getTypedValue(pageObject, "Resources", PdfDictionary.class);
            PdfDictionary fonts = document.getTypedValue(resources, "Font", PdfDictionary.class);
            return document.addFont(fonts, standardFont);
        } catch (ParseException ex) {
            Logger.logException(ex);
            return null;
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
