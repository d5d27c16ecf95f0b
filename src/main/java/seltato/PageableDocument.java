package seltato;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * INTERNAL: Base implementation as a document that contains multiple pages
 * represented by a specific printable object, that must support individual
 * printer page formats
 *
 */

public class PageableDocument implements Pageable {
  /**
   * Subclasses keep numberOfPages in step with the content, because getPageFormat checks indices
   * against it.
   */
  protected int currentPage;
  protected int numberOfPages;
  
  protected Printable printable;
  protected PageFormat pageFormat;
  
  /**
   * INTERNAL ; sets the page format, e.g. Letter, A4, A3, ...
   * @param pageFormat page format to be used
   */
  protected void setPageFormat(PageFormat pageFormat) {
    this.pageFormat = pageFormat;
  }
  
  /**
   * INTERNAL : sets the printable content
   * @param printable printable to be used for all pages
   */
  protected void setPrintable(Printable printable ) {
    this.printable = printable;
  }

  @Override
  public int getNumberOfPages() {
    return numberOfPages;
  }

  /**
   * INTERNAL : returns the page format of this pageable
   * @see PageFormat
   */
  protected PageFormat getFormat() {
    return pageFormat;
  }

  @Override
  public PageFormat getPageFormat(int pageIndex) {
    // Indices at or past numberOfPages throw instead of returning a format.
    if (pageIndex >= numberOfPages) {
      throw new IndexOutOfBoundsException();
    }

    return getFormat();
  }

  @Override
  public Printable getPrintable(int pageIndex) {
    // One printable serves every page; it picks the page from the index passed to print().
    return printable;
  }

  /**
   * INTERNAL :
   * Specific implementation of a printable as an object, that first requires a
   * translation of graphics and then delegates the print to the source object
   * that is represented by the target printable object.
   */
  public static final class TranslatedPrintable implements Printable {
    private Printable target;
    private Point2D offset;
    
    public TranslatedPrintable(Printable target, Point2D offset) {
      this.target = target;
      this.offset = offset;
    }
    
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
      // This cast throws ClassCastException if the context is not a Graphics2D.
      Graphics2D graphics2d = (Graphics2D) graphics;
      
      // Translating by the negated offset draws the source point at offset on the page origin.
      // With an offset of (100, 50), content at (100, 50) appears at (0, 0).
      graphics2d.translate(-offset.getX(), -offset.getY());
      
      return target.print(graphics2d, pageFormat, pageIndex);
    }
    
  }

}
