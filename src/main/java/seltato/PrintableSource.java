package seltato;

import java.awt.Graphics;
import java.awt.print.PageFormat;

/**
 * Content of a printable document that draws its pages by page index.
 */
public interface PrintableSource {

    /**
     * Draws the page with the given zero-based index, as {@link java.awt.print.Printable#print}.
     */
    int print(Graphics g, PageFormat pf, int pageIndex);

}
