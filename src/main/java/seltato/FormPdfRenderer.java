package seltato;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders the pages of a PDF document built by the program (a form preview, for example) as
 * images.
 */
public class FormPdfRenderer implements Closeable {

	private final PDDocument document;

	private final PDFRenderer renderer;

	/**
	 * Opens the bytes of the document for rendering.
	 *
	 * @throws IOException if the bytes are no PDF document that can be read
	 */
	public FormPdfRenderer(PdfDocument2 document) throws IOException {
		this(document.getBytes());
	}

	public FormPdfRenderer(byte[] pdfData) throws IOException {
		// Checked before loading to give a clear message instead of a parse error.
		if (pdfData == null || pdfData.length == 0) {
			throw new IOException("There is no PDF document to render.");
		}
		// The document stays open until close(); use try-with-resources to release it.
		this.document = Loader.loadPDF(pdfData);
		this.renderer = new PDFRenderer(document);
	}

	public int getPageCount() {
		return document.getNumberOfPages();
	}

	/**
	 * The image of one page.
	 *
	 * @param pageIndex the index of the page, 0 for the first one
	 * @param scale     the zoom factor: 1 renders one pixel per point (72 dpi)
	 * @throws IOException if the index is no page of the document or the page cannot be drawn
	 */
	public BufferedImage renderPage(int pageIndex, float scale) throws IOException {
		// Checked here so that the message names the page count.
		if (pageIndex < 0 || pageIndex >= document.getNumberOfPages()) {
			throw new IOException("The document has no page with index " + pageIndex + "; it has "
					+ document.getNumberOfPages() + " pages.");
		}
		if (scale <= 0f) {
			throw new IOException("The scale of a page image must be positive, not " + scale + ".");
		}
		// Scale 2 draws a 595 by 842 point page as about 1190 by 1684 pixels.
		return renderer.renderImage(pageIndex, scale);
	}

	@Override
	public void close() throws IOException {
		document.close();
	}
}
