package seltato;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * A column of small images of the pages of a document; a click selects a page. The selected page
 * is framed in the base colour.
 */
public class ThumbnailPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Width of a small image in pixels. */
    private static final int THUMB_WIDTH = 90;

    /** Space around each small image in pixels. */
    private static final int GAP = 8;

    private final List<BufferedImage> thumbnails = new ArrayList<>();

    private Color baseColor = Color.blue;

    private int selectedIndex = -1;

    /** True once the thumbnails were cleared; the panel then takes no new document. */
    private boolean cleared;

    public ThumbnailPanel() {
        setBackground(Color.white);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A click in a gap or below the last image gives -1 and clears the selection.
                selectedIndex = indexAt(e.getY());
                repaint();
            }
        });
    }

    /**
     * @param baseColor the colour of the frame of the selected page
     */
    public void setBaseColor(Color baseColor) {
        this.baseColor = baseColor;
        repaint();
    }

    /**
     * Shows small images of the pages of the PDF document.
     *
     * @throws IOException if the document cannot be read for display
     */
    public void setDocument(PdfDocument document) throws IOException {
        List<BufferedImage> pages = new ArrayList<>();
        // The PDDocument is closed on leaving; only the rendered images are kept.
        try (PDDocument pdf = Loader.loadPDF(document.getRawBytes())) {
            PDFRenderer renderer = new PDFRenderer(pdf);
            for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                float width = pdf.getPage(i).getCropBox().getWidth();
                // At scale 1 one point gives one pixel, so a 595-point-wide page gets about 0.151
                // and a 90-pixel image; a crop box of zero width falls back to 0.15.
                pages.add(renderer.renderImage(i, width > 0 ? THUMB_WIDTH / width : 0.15F));
            }
        }
        setThumbnails(pages);
    }

    /**
     * Shows small images of the pages of the image.
     */
    public void setDocument(TiffImage document) {
        List<BufferedImage> pages = new ArrayList<>();
        for (int i = 0; i < document.getPageCount(); i++) {
            pages.add(scale(document.getPage(i)));
        }
        setThumbnails(pages);
    }

    private static BufferedImage scale(BufferedImage page) {
        // Keeps the aspect ratio in integer maths; e.g. 1000x1400 gives 90x126. Math.max avoids
        // division by zero and an image of zero height.
        int height = Math.max(1, page.getHeight() * THUMB_WIDTH / Math.max(1, page.getWidth()));
        BufferedImage thumb = new BufferedImage(THUMB_WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(page, 0, 0, THUMB_WIDTH, height, null);
        g.dispose();
        return thumb;
    }

    private void setThumbnails(List<BufferedImage> pages) {
        thumbnails.clear();
        thumbnails.addAll(pages);
        // A new document selects its first page, or nothing when it has no pages.
        selectedIndex = pages.isEmpty() ? -1 : 0;
        // A gap above each image and one below the last; e.g. two images 126 high give 8 + 134 +
        // 134 = 276, and the width 90 + 16 = 106.
        int height = GAP;
        for (BufferedImage thumb : thumbnails) {
            height += thumb.getHeight() + GAP;
        }
        setPreferredSize(new Dimension(THUMB_WIDTH + 2 * GAP, height));
        // revalidate lets an enclosing scroll pane pick up the new preferred size.
        revalidate();
        repaint();
    }

    private int indexAt(int y) {
        // This walk must match the layout in paintComponent, or a click selects another page than
        // the one drawn there.
        int top = GAP;
        for (int i = 0; i < thumbnails.size(); i++) {
            int bottom = top + thumbnails.get(i).getHeight();
            if (y >= top && y < bottom) {
                return i;
            }
            top = bottom + GAP;
        }
        return -1;
    }

    /**
     * @return the index of the selected page, -1 if none is selected
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Selects the page of the given index.
     */
    public void selectIndex(int index) {
        // An index out of range clears the selection.
        selectedIndex = 0 <= index && index < thumbnails.size() ? index : -1;
        repaint();
    }

    /**
     * @return true once the thumbnails were cleared
     */
    public boolean isEmpty() {
        // Reports whether clearThumbnails ran, not whether images are shown; setThumbnails does
        // not reset the flag.
        return cleared;
    }

    /**
     * Removes the small images; the panel takes no new document afterwards.
     */
    public void clearThumbnails() {
        thumbnails.clear();
        selectedIndex = -1;
        cleared = true;
        repaint();
    }

    /**
     * Releases the small images.
     */
    public void dispose() {
        clearThumbnails();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int top = GAP;
        for (int i = 0; i < thumbnails.size(); i++) {
            BufferedImage thumb = thumbnails.get(i);
            g.drawImage(thumb, GAP, top, null);
            if (i == selectedIndex) {
                g.setColor(baseColor);
                // Two frames, 2 and 3 pixels outside the image, make a border 2 pixels wide; the
                // gap of 8 leaves room for it.
                g.drawRect(GAP - 2, top - 2, thumb.getWidth() + 3, thumb.getHeight() + 3);
                g.drawRect(GAP - 3, top - 3, thumb.getWidth() + 5, thumb.getHeight() + 5);
            }
            top += thumb.getHeight() + GAP;
        }
    }
}
