package seltato;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.JEditorPane;

/**
 * PrintableDocument extends PageableDocument.
 * The print() method can be used to print this kind of document.
 */
public class PrintableDocument extends PageableDocument implements Printable {
    /**
     * Type of the content; -1 if not set.
     */
    private int contentType;

    /**
     * Object that can be rendered.
     */
    private Object content;

    /**
     * Size of the content; the document is invalid without it.
     */
    private Dimension imageSize;

    /**
     * Magnification factor for horizontal scaling.
     */
    private double scaleX;

    /**
     * Magnification factor for vertical scaling.
     */
    private double scaleY;

    /**
     * Tells whether this printable document is invalid.
     * @return false if this document is initialized;
     * true otherwise
     */
    public boolean isInvalid() {
        // All three must be set. Until then, print draws nothing and getNumberOfPages reports 0.
        return content == null || imageSize == null || contentType == -1;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int pi) {
        // Do nothing if this document is invalid
        if (isInvalid()) {
            // This method never returns NO_SUCH_PAGE, so the page range must come from
            // getNumberOfPages, which is 0 for an invalid document.
            return Printable.PAGE_EXISTS;
        }

        Graphics2D g2 = (Graphics2D)g;
        // Pages are tiled row by row, getColumns() tiles per row. With 2 columns, page 3 is column
        // 1, row 1, shifted by one imageable width and one height. A getColumns() of 0 makes % and
        // / throw ArithmeticException.
        double offsetX = (pi % getColumns()) * pf.getImageableWidth();
        double offsetY = (pi / getColumns()) * pf.getImageableHeight();

        // Move the area of the requested page to the origin
        g2.translate(-offsetX, -offsetY);

        switch (contentType) {
            case 0:
                // Editor pane content
                g2.translate(pf.getImageableX(), pf.getImageableY());

                // Scaling factors
                g2.scale(scaleX, scaleY);

                // Paint without double buffering
                JEditorPane jep = (JEditorPane)content;

                // Double buffering is switched off so the pane paints straight into the printer
                // graphics; the previous setting is restored afterwards.
                boolean b = jep.isDoubleBuffered();
                jep.setDoubleBuffered(false);
                jep.paint(g2);
                jep.setDoubleBuffered(b);

                break;
            case 1:
                // Rendered image content, scaled by the magnification factors
                RenderedImage image = (RenderedImage)content;

                // The imageable origin and the scale go into the image transform, while the tiling
                // translation is already on g2.
                AffineTransform transform = new AffineTransform();
                transform.translate(pf.getImageableX(), pf.getImageableY());
                transform.scale(scaleX, scaleY);
                g2.drawRenderedImage(image, transform);

                break;
            case 2:
                // Setup vertical offset for single side
                g2.translate(0, offsetY);

                // Adding offsetY back leaves only the column offset on g2, since each page fetches
                // its own image by page index.
                RenderedImage img = 
                        ((ImageSource)content).getImage(pi);

                // Scaling factors
                double imageScaleX = pf.getImageableWidth()/img.getWidth();
                double imageScaleY = pf.getImageableHeight()/img.getHeight();    

                // Use a uniform scaling if the image has to be shrunk
                if (imageScaleX < 1.0 || imageScaleY < 1.0) {
                    // For example, an imageable area of 468x648 and an image of 936x648 give 0.5
                    // and 1.0; both become 0.5 so the aspect ratio holds. If neither factor is
                    // below 1, the axes are stretched independently.
                    imageScaleX = imageScaleY = Math.min(imageScaleX, imageScaleY);
                }

                transform = 
                        new AffineTransform();
                transform.translate(
                        pf.getImageableX(), pf.getImageableY());
                transform.scale(imageScaleX, imageScaleY);
                g2.drawRenderedImage(img, transform);

                break;
            // The nested document receives g2 with this document's tiling translation already
            // applied.
            case 6:
                // Another printable document
                ((PrintableDocument)content).print(g2, pf, pi);

                break;

            // Cases 7 and 8 undo the vertical tiling offset as case 2 does, leaving page selection
            // to the delegate through pi.
            case 7:
                // Setup vertical offset
                g2.translate(0, offsetY);

                ((PrintableLayout)content).print(g2, pf, pi);

                break;

            case 8:
                // Setup vertical offset for single side
                g2.translate(0, offsetY);

                ((PrintableSource)content).print(g2, pf, pi);

                break;
        }

        // Content types without a case draw nothing but still report the page as existing.
        return Printable.PAGE_EXISTS;
    }

    /**
     * Returns the number of columns for printable sources.
     * @return the number of columns for printable sources;
     */
    public int getColumns() {
        // print uses this value as the number of tiles per row: the scaled content width over the
        // imageable width, rounded up.
        return (int)Math.ceil(imageSize.width * scaleX / getFormat().getImageableWidth());
    }

    @Override
    public int getNumberOfPages() {
        // Do nothing if this document is invalid
        if (isInvalid()) {
            return 0;
        }

        int nop = super.getNumberOfPages();

        // Multiply by the content's factor for image sources
        if (contentType == 2) {
            // For example, 3 base pages and a factor of 2 give 6.
            nop *= ((CardStatusProvider)content).getType();
        }

        // A pageable layout defines its own page count...
        if (contentType == 7) {
            // Types 7 and 8 ignore the base count and return the delegate's own count.
            return ((Pageable)content).getNumberOfPages();
        }

        // ... as does a printable source
        if (contentType == 8) {
            return ((AbstractJsonObject)content).getPageCount();
        }

        return nop;
    }
}
