package seltato;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JPanel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * A page of the PDF document in the signature position dialog ({@link PdfPositionDialog}): it
 * shows one page at a time, scaled to the width of the view, with the rectangle of the signature,
 * which the user places by clicking. The position of the rectangle's upper left corner is kept as
 * percentages (0 to 99) of the page's width and height, so that the chosen position is encoded as
 * page*10000+x*100+y.
 */
@SuppressWarnings("serial")
public class PageView extends JPanel {

  private final PDDocument document;

  private final PDFRenderer renderer;

  private final int signatureWidth;

  private final int signatureHeight;

  private final int margin;

  private BufferedImage pageImage;

  private int page;

  private int x;

  private int y;

  /**
   * @param pdf             the PDF document
   * @param width           the width of the view in pixels
   * @param height          the height of the view in pixels
   * @param signatureWidth  the width of the signature rectangle in pixels
   * @param signatureHeight the height of the signature rectangle in pixels
   * @param margin          the margin around the page in pixels
   * @throws PdfException if the document cannot be read
   */
  public PageView(byte[] pdf, int width, int height, int signatureWidth, int signatureHeight, int margin)
      throws PdfException {
    try {
      // The whole PDF is loaded into memory. It stays open until dispose, because the renderer
      // reads from it on every page change.
      document = Loader.loadPDF(pdf);
    } catch (IOException e) {
      throw new PdfException("The PDF document cannot be shown: " + e.getMessage(), e);
    }
    renderer = new PDFRenderer(document);
    this.signatureWidth = signatureWidth;
    this.signatureHeight = signatureHeight;
    this.margin = margin;
    setBackground(Color.gray);
    setPreferredSize(new Dimension(width, height));
    // A click places the rectangle's upper left corner at the pointer.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        place(e.getX(), e.getY());
      }
    });
  }

  /**
   * @param x the horizontal position in percent of the page's width
   * @param y the vertical position in percent of the page's height
   */
  public void setStartPosition(int x, int y) {
    // Clamping to 0..99 keeps each value in two digits, so selectPage's x*100+y cannot carry into
    // the page part. For example, 150 becomes 99.
    this.x = Math.max(0, Math.min(99, x));
    this.y = Math.max(0, Math.min(99, y));
    repaint();
  }

  public int firstPage() {
    return gotoPage(0);
  }

  public int previousPage() {
    return gotoPage(page - 1);
  }

  public int nextPage() {
    return gotoPage(page + 1);
  }

  public int lastPage() {
    return gotoPage(document.getNumberOfPages() - 1);
  }

  /**
   * Shows the page of the given index (from 0); an index outside the document shows the first or
   * the last page.
   *
   * @return the index of the page shown
   */
  public int gotoPage(int index) {
    // Example: index 7 in a 5-page document shows page 4. For a document without pages the bound
    // is -1, and max then gives 0.
    page = Math.max(0, Math.min(document.getNumberOfPages() - 1, index));
    // Clearing the image makes the next paint render the new page.
    pageImage = null;
    repaint();
    return page;
  }

  /**
   * @param pageNumber the number of the page the signature goes on (from 1)
   * @return the position of the signature: page*10000+x*100+y
   */
  public int selectPage(int pageNumber) {
    // Example: page 3, x 25, y 40 gives 30000+2500+40 = 32540. The number is taken as given, not
    // from the page shown.
    return pageNumber * 10000 + x * 100 + y;
  }

  /**
   * Closes the document.
   */
  public void dispose() {
    try {
      // After this the view can no longer render pages.
      document.close();
    } catch (IOException e) {
      Logger.logException(e);
    }
  }

  /**
   * Turns a click into percentages of the drawn page. Example: margin 10, width 520, click at x
   * 260 gives w 500 and (260-10)*100/500 = 50. Clicks left of or above the page give negative
   * values, which setStartPosition raises to 0.
   */
  private void place(int px, int py) {
    int w = getWidth() - 2 * margin;
    int h = pageHeight();
    if (w > 0 && h > 0) {
      setStartPosition((px - margin) * 100 / w, (py - margin) * 100 / h);
    }
  }

  /** The height that positions are counted in: the drawn page's, else the panel's inside its margins. */
  private int pageHeight() {
    // Before the first render there is no image, so the panel's inner height stands in.
    return null == pageImage ? getHeight() - 2 * margin : pageImage.getHeight();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int w = getWidth() - 2 * margin;
    int h = getHeight() - 2 * margin;
    // If the panel is smaller than its margins, nothing is drawn and no zero or negative scale is
    // computed.
    if (w <= 0 || h <= 0) {
      return;
    }
    if (null == pageImage && document.getNumberOfPages() > 0) {
      try {
        // Scales the page to the inner width; the height follows the page's aspect ratio. Example:
        // a media box 595 points wide in 800 pixels gives about 1.34.
        float scale = w / document.getPage(page).getMediaBox().getWidth();
        pageImage = renderer.renderImage(page, scale);
      } catch (IOException e) {
        // A failed render leaves the image null, so the next paint tries again and only the
        // rectangle is drawn.
        Logger.logException(e);
      }
    }
    if (null != pageImage) {
      g.drawImage(pageImage, margin, margin, null);
    }
    g.setColor(Color.blue);
    // Uses the same width and height as place, so the drawn rectangle matches where the user
    // clicked.
    g.drawRect(margin + x * w / 100, margin + y * pageHeight() / 100, signatureWidth, signatureHeight);
  }
}
