package seltato;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

/**
 * INTERNAL: Implements a pageable document object that reflects
 * a queue of several single PrintableDocument objects
 *  
 */

public class PrintableDocumentQueue extends PageableDocument implements Printable { 
  /**
   * Documents are consumed from the head while printing, because print() removes each one once all
   * of its pages lie before the requested index.
   */
  private List<PrintableDocument> documents = new ArrayList<PrintableDocument>();
  private boolean started;
  private int printedPages;
  private int documentIndex;
  
  /**
   * INTERNAL : creates a pageable document object that can
   * be used for java awt graphics context operations
   */
  public PrintableDocumentQueue() {
    // A4 is set in the constructor, so every page of the queue uses the same format.
    setPageFormat(createA4Format());
    setPrintable(this);
  }

  /**
   * INTERNAL : creates a page format with A4 paper size
   * @return A4 formated page for PrintableDocumentQueue
   */
  public static PageFormat createA4Format() {
    PageFormat pageFormat = new PageFormat();
    Paper paper = new Paper();
    // A4 in points at 72 per inch: 210 mm / 25.4 * 72 = 595.28 wide, and 297 mm gives 841.89 high.
    paper.setSize(595.275590551181, 841.8897637795275);
    // The imageable area covers the whole sheet, so no margin is reserved.
    paper.setImageableArea(0,0,paper.getWidth(),paper.getHeight());
    pageFormat.setPaper(paper);
    return pageFormat;
  } 

  /**
   * INTERNAL : remove a single document from the queue
   * @param index of document in queue to be removed
   * @return <b>true</b> if document was found and removed; <b>false</b> otherwise
   */
  public synchronized boolean removePage(int index) {
    // An index out of range returns false and leaves the queue unchanged.
    if ((index >= 0) && (index < documents.size())) {
      Object object = documents.remove(index);
      
      // Once the last document is gone the queue counts as not started again.
      if (isEmpty()) {
        started = false;
      }      
      
      return (null != object);
    }

    return false;
  }  

  /**
   * INTERNAL : checks if queue is empty
   * @return <b>true</b> if queue is empty; <b>false</b> otherwise
   */
  public boolean isEmpty() {
    return documents.isEmpty();
  }

  /* (non-Javadoc)
   * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
   */
  @Override
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
    // A page index equal to the page count ends the print job, and so does an empty queue.
    if (isEmpty() || (pageIndex == getNumberOfPages())) {
      return NO_SUCH_PAGE;
    }
    
    PrintableDocument nextDocument = documents.get(0);

    int count = nextDocument.getNumberOfPages();

    // Skip whole documents that end before pageIndex. With documents of 3 and 2 pages and
    // pageIndex 4, the first is removed, printedPages becomes 3 and subIndex is 1. A skipped
    // document is gone, so its pages cannot be requested again.
    while ((printedPages+count) <= pageIndex) {
      printedPages += count;
      documentIndex++;
      removePage(0);
      if (!isEmpty()) {
        nextDocument = documents.get(0);
        count = nextDocument.getNumberOfPages();
      }      
    }

    // This is the page index inside the current head document.
    int subIndex = pageIndex-printedPages;

    Logger.logVerbose("Printing page " + (pageIndex+1) + "/" + getNumberOfPages() + " (document " + (documentIndex+1) + ", page " + (subIndex+1) + ")");

    return nextDocument.print(graphics, pageFormat, subIndex);
  }
  
}
