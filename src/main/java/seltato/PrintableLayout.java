package seltato;

import java.awt.Graphics;
import java.awt.print.PageFormat;

/**
 * Content of a printable document that lays out and draws its own pages.
 */
public interface PrintableLayout {

    /**
     * Draws the page with the given zero-based index, as {@link java.awt.print.Printable#print}.
     */
    int print(Graphics g, PageFormat pf, int pageIndex);

}
