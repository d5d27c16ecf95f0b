package seltato;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Shows one page of a document at a time: a PDF document, the pages of an image, or a text
 * document. A tool bar with zoom buttons and a page navigation may be shown above the page.
 */
public class DocumentPageView extends JScrollPane {

    private static final long serialVersionUID = 1L;

    private final JLabel pageLabel = new JLabel();

    private final JTextArea textArea = new JTextArea();

    private final JPanel header = new JPanel(new BorderLayout());

    private final JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));

    private final JPanel pageNav = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    private final JLabel pageNumberLabel = new JLabel();

    private final JPanel sidebar = new JPanel();

    private AuthConfig config;

    private ViewScale scale = ViewScale.defaultScale();

    private PDDocument pdf;

    private PDFRenderer renderer;

    private TiffImage image;

    private int pageCount;

    private int currentPage;

    private CardStatusProvider statusProvider;

    /**
     * @param buttonFactory makes the buttons of the tool bar and of the page navigation
     */
    public DocumentPageView(ButtonFactory buttonFactory) {
        pageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        pageLabel.setVerticalAlignment(SwingConstants.TOP);
        textArea.setEditable(false);
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        getViewport().setBackground(Color.white);
        setViewportView(pageLabel);

        ImageButton zoomOut = buttonFactory.createButton("-", 40);
        // The two steps are inverse, so zooming out and then in gives back the same factor, up to
        // float rounding.
        zoomOut.addActionListener(e -> zoom(1 / 1.1F));
        ImageButton zoomIn = buttonFactory.createButton("+", 40);
        zoomIn.addActionListener(e -> zoom(1.1F));
        toolBar.add(zoomOut);
        toolBar.add(zoomIn);
        ImageButton previous = buttonFactory.createButton("<", 40);
        // goToPage ignores indexes outside the document, so "<" on the first page and ">" on the
        // last do nothing.
        previous.addActionListener(e -> goToPage(currentPage - 1));
        ImageButton next = buttonFactory.createButton(">", 40);
        next.addActionListener(e -> goToPage(currentPage + 1));
        pageNav.add(previous);
        pageNav.add(pageNumberLabel);
        pageNav.add(next);
        header.add(toolBar, BorderLayout.WEST);
        header.add(pageNav, BorderLayout.EAST);
        setColumnHeaderView(header);
        // With a preferred size of 0 x 0 the row header takes no width, so making the sidebar
        // visible adds no room unless a size is set on it.
        sidebar.setPreferredSize(new Dimension(0, 0));
        setRowHeaderView(sidebar);
    }

    public void setShowToolbar(boolean show) {
        toolBar.setVisible(show);
    }

    public void setShowPageNav(boolean show) {
        pageNav.setVisible(show);
    }

    public void setShowSidebar(boolean show) {
        sidebar.setVisible(show);
    }

    /**
     * @param config the settings that give the scale of each type of document
     */
    public void configure(AuthConfig config) {
        this.config = config;
    }

    /**
     * Shows the PDF document from its first page.
     *
     * @throws IOException if the document cannot be read for display
     */
    public void setDocument(PdfDocument document) throws IOException {
        // The old document is released before the new one is read. If loading throws, the view is
        // left with no document and a page count of 0.
        dispose();
        pdf = Loader.loadPDF(document.getRawBytes());
        renderer = new PDFRenderer(pdf);
        pageCount = pdf.getNumberOfPages();
        startDocument(".pdf");
    }

    /**
     * Shows the pages of the image from the first page.
     */
    public void setDocument(TiffImage document) {
        dispose();
        image = document;
        pageCount = document.getPageCount();
        startDocument(".tif");
    }

    /**
     * Shows the content of the document as text, as one page.
     */
    public void setDocument(HttpResponse document) {
        dispose();
        // The bytes are decoded as UTF-8. No PDF or image is kept, so showPage, zooming and the
        // page buttons do nothing for a text document.
        textArea.setText(new String(document.getContent(), java.nio.charset.StandardCharsets.UTF_8));
        textArea.setCaretPosition(0);
        pageCount = 1;
        setViewportView(textArea);
        currentPage = 0;
        pageNumberLabel.setText("1 / 1");
    }

    private void startDocument(String extension) {
        // Without a config, the scale of the previous document is kept. A factor above 0 is fixed,
        // exactly 0 fits the width and a negative factor is automatic.
        if (null != config) {
            float factor = config.getImageScaleFactor(extension);
            if (factor > 0.0F) {
                scale = ViewScale.of(factor);
            }
            else if (factor == 0.0F) {
                scale = ViewScale.fitWidth();
            }
            else {
                scale = ViewScale.automatic();
            }
        }
        // Switches the view back from the text area a text document may have left in place.
        setViewportView(pageLabel);
        currentPage = 0;
        showPage();
    }

    /**
     * @return the number of pages of the document shown, 0 before a document is set
     */
    public int getLoadedPageCount() {
        return pageCount;
    }

    /**
     * Same value as getLoadedPageCount.
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * Shows the page of the given index; an index outside the document is ignored.
     */
    public void goToPage(int index) {
        if (0 <= index && index < pageCount) {
            currentPage = index;
            showPage();
        }
    }

    public ViewScale getScale() {
        return scale;
    }

    public void setScale(ViewScale scale) {
        this.scale = scale;
        showPage();
    }

    private void zoom(float step) {
        float factor = effectiveFactor() * step;
        // A step that would leave the range 0.005 to 4.0 is dropped and the scale stays as it is.
        // For example, zooming in at 3.8 gives 4.18, which is ignored.
        if (factor > 0.005F && factor < 4.0F) {
            setScale(ViewScale.of(factor));
        }
    }

    /**
     * @return the factor the page is shown at; for the fit modes computed from the size of the view
     */
    private float effectiveFactor() {
        Dimension page = pageSize();
        // A fixed factor is used as it is. The fit modes fall back to 1.0 without a page size, and
        // also before the view has a size.
        if (scale.getFactor() > 0.0F || null == page || page.width <= 0 || page.height <= 0) {
            return scale.getFactor() > 0.0F ? scale.getFactor() : 1.0F;
        }
        Dimension view = getViewport().getExtentSize();
        if (view.width <= 0 || view.height <= 0) {
            return 1.0F;
        }
        // Example: a view 800 px wide and a page 612 wide give 1.31. Fit-width uses only this; the
        // other fit mode takes the smaller of the width and height ratios.
        float width = (float) view.width / page.width;
        return scale.isFitWidth() ? width : Math.min(width, (float) view.height / page.height);
    }

    /**
     * @return the size of the current page at 100 %, null without an image document
     */
    private Dimension pageSize() {
        if (null != pdf) {
            // The crop box is in PDF points. PDFBox renders at 72 dpi times the factor, so at 1.0
            // one point is one pixel and this size matches the rendered image.
            PDRectangle box = pdf.getPage(currentPage).getCropBox();
            return new Dimension(Math.round(box.getWidth()), Math.round(box.getHeight()));
        }
        if (null != image) {
            BufferedImage page = image.getPage(currentPage);
            return new Dimension(page.getWidth(), page.getHeight());
        }
        return null;
    }

    private void showPage() {
        // Covers text documents and the state after dispose: nothing is rendered.
        if (pageCount <= 0 || (null == pdf && null == image)) {
            return;
        }
        float factor = effectiveFactor();
        BufferedImage page;
        try {
            if (null != pdf) {
                page = renderer.renderImage(currentPage, factor);
            }
            else {
                BufferedImage source = image.getPage(currentPage);
                // At least 1 x 1, because BufferedImage refuses a zero width or height. Example: a
                // 150 px page at factor 0.003 rounds to 0 and becomes 1.
                int w = Math.max(1, Math.round(source.getWidth() * factor));
                int h = Math.max(1, Math.round(source.getHeight() * factor));
                // TYPE_INT_RGB has no alpha, so transparent parts of the source are drawn onto
                // black.
                page = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = page.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                        java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(source, 0, 0, w, h, null);
                g.dispose();
            }
        }
        catch (IOException e) {
            // On a render failure, the previous page image and page number stay shown.
            Logger.logException(e);
            return;
        }
        pageLabel.setIcon(new ImageIcon(page));
        pageNumberLabel.setText((currentPage + 1) + " / " + pageCount);
        // Revalidating lets the scroll pane pick up the new icon size for its scroll bars.
        revalidate();
        repaint();
    }

    /**
     * @param statusProvider tells the status of the source of the document, may be null
     */
    public void setStatusProvider(CardStatusProvider statusProvider) {
        this.statusProvider = statusProvider;
    }

    /**
     * @return the status of the source of the document, null if none was set
     */
    public CardStatusProvider getStatusProvider() {
        return statusProvider;
    }

    /**
     * Releases the document shown.
     */
    public void dispose() {
        if (null != pdf) {
            try {
                // A failure to close is only logged. The fields are cleared in any case.
                pdf.close();
            }
            catch (IOException e) {
                Logger.logException(e);
            }
        }
        pdf = null;
        renderer = null;
        image = null;
        pageCount = 0;
        pageLabel.setIcon(null);
    }
}
