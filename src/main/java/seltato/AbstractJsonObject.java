package seltato;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * The pages of a PDF document as a source for text indexing and page images. Page sizes and
 * content operations come from the document's own objects; text positions and page images are
 * read with PDFBox, which is opened on first use.
 */
public class AbstractJsonObject {

    /** The pages read so far, by page index. */
    protected Map<Integer, PdfPage2> entries;

    /** The content operations of the pages read so far, by page index. */
    protected Map<Integer, List<PdfContent>> extraEntries;

    private final PdfDocument2 document;

    /**
     * Guards the PDFBox document and its renderer, which are opened on first use.
     */
    private final Object lock = new Object();

    private PDDocument pdf;

    private PDFRenderer renderer;

    public AbstractJsonObject(PdfDocument2 document) {
        this.document = document;
        this.entries = new HashMap<>();
        this.extraEntries = new HashMap<>();
    }

    public AbstractJsonObject(PdfDocument pdfDocument) {
        this(pdfDocument.getFile());
    }

    public AbstractJsonObject(byte[] data) throws ParseException, PdfException {
        this(new PdfDocument2(data));
    }

    /**
     * The number of pages. A page tree that cannot be read is thrown as a WrappedException.
     */
    public int getPageCount() {
        try {
            return this.document.getPageCount();
        } catch (ParseException e) {
            // ParseException is wrapped so callers need not declare it.
            throw new WrappedException(e);
        }
    }

    /**
     * The page at the index, or null when the document has fewer pages.
     */
    public PdfPage2 getPage(int pageIndex) {
        PdfPage2 page = this.entries.get(pageIndex);
        if (page == null) {
            try {
                page = this.document.getPage(pageIndex);
            } catch (ParseException e) {
                throw new WrappedException(e);
            }
            // Only pages that exist are cached, so an index past the end is asked of the document
            // again each time.
            if (page != null) {
                this.entries.put(pageIndex, page);
            }
        }
        return page;
    }

    public PageTextIndex getPageIndex(int pageIndex) throws ParseException {
        return readPage(pageIndex);
    }

    /**
     * Reads the text of one page: a text run for each string a text operator shows, with a glyph
     * for each character in page coordinates (origin top left, one unit a point).
     */
    public PageTextIndex readPage(int pageIndex) throws ParseException {
        synchronized (this.lock) {
            try {
                PDDocument doc = open();
                // Checked here so a bad index gives a ParseException and not a PDFBox error.
                if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages()) {
                    throw new ParseException("The document has no page with index " + pageIndex + ".", 0);
                }
                PDPage page = doc.getPage(pageIndex);
                PDRectangle box = page.getCropBox();
                // A rotation of 90 or 270 swaps the sides: a 595×842 crop box turned 90 gives a
                // 842×595 index.
                boolean turned = page.getRotation() % 180 != 0;
                int width = Math.round(turned ? box.getHeight() : box.getWidth());
                int height = Math.round(turned ? box.getWidth() : box.getHeight());

                PageTextIndex index = new PageTextIndex(pageIndex, width, height);
                PageTextReader reader = new PageTextReader(index);
                // PDFTextStripper counts pages from 1.
                reader.setStartPage(pageIndex + 1);
                reader.setEndPage(pageIndex + 1);
                try {
                    reader.getText(doc);
                } finally {
                    // The scratch graphics is freed even when text extraction fails.
                    reader.dispose();
                }
                return index;
            } catch (IOException e) {
                // Offset 0, as the failure has no position; the IOException stays as cause.
                ParseException pe = new ParseException(e.getMessage(), 0);
                pe.initCause(e);
                throw pe;
            }
        }
    }

    /**
     * The image of one page; a scale of 1 gives one pixel a point.
     */
    public BufferedImage renderPage(int pageIndex, float scale) throws IOException, ParseException {
        synchronized (this.lock) {
            PDDocument doc = open();
            if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages()) {
                throw new ParseException("The document has no page with index " + pageIndex + ".", 0);
            }
            // The image is 72 dpi times the scale: scale 2 turns a 595×842 page into about
            // 1190×1684 pixels.
            return this.renderer.renderImage(pageIndex, scale);
        }
    }

    /**
     * The content operations of a page that the filter accepts, in stream order.
     */
    public List<PdfContent> find(int pageIndex, Predicate<PdfContent> filter) throws ParseException {
        List<PdfContent> operations = this.extraEntries.get(pageIndex);
        // Operations are parsed once a page and cached; the filter runs on every call. A missing
        // page caches an empty list.
        if (operations == null) {
            PdfPage2 page = getPage(pageIndex);
            operations = new ArrayList<>();
            if (page != null) {
                List<ContentOperation> parsed = ListUtils.parse(page.getContent());
                for (int i = 0; i < parsed.size(); i++) {
                    // i is the operation's place in the content stream.
                    operations.add(new PdfContent(pageIndex, i, parsed.get(i).opcode));
                }
            }
            this.extraEntries.put(pageIndex, operations);
        }
        List<PdfContent> found = new ArrayList<>();
        for (PdfContent operation : operations) {
            if (filter.test(operation)) {
                found.add(operation);
            }
        }
        return found;
    }

    /**
     * Frees the pages and objects read so far; they are read again when asked for.
     */
    public void reset() {
        this.entries.clear();
        this.extraEntries.clear();
        // The PDFBox document stays open; only close() releases it.
        this.document.reset();
    }

    public void close() {
        synchronized (this.lock) {
            if (this.pdf != null) {
                try {
                    this.pdf.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
                // Cleared even when close fails, so a later use loads the bytes again.
                this.pdf = null;
                this.renderer = null;
            }
        }
        this.entries.clear();
        this.extraEntries.clear();
        this.document.close();
    }

    private PDDocument open() throws IOException {
        if (this.pdf == null) {
            this.pdf = Loader.loadPDF(this.document.getBytes());
            this.renderer = new PDFRenderer(this.pdf);
        }
        return this.pdf;
    }

    /**
     * Feeds the strings shown on a page into a PageTextIndex. The glyph bounds go in through the
     * transform of a scratch graphics, as the index takes them.
     */
    private static final class PageTextReader extends PDFTextStripper {

        private final PageTextIndex index;

        private final Graphics2D graphics;

        private final Map<String, PdfFont> fonts = new HashMap<>();

        private List<TextPosition> shown;

        PageTextReader(PageTextIndex index) {
            this.index = index;
            this.graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        }

        @Override
        protected void showText(byte[] string) throws IOException {
            // The outer list is saved and restored, so a showText nested in another collects its
            // own glyphs.
            List<TextPosition> outer = this.shown;
            this.shown = new ArrayList<>();
            try {
                super.showText(string);
                addRun(string, this.shown);
            } finally {
                this.shown = outer;
            }
        }

        @Override
        protected void processTextPosition(TextPosition text) {
            // Positions reported outside showText are dropped.
            if (this.shown != null) {
                this.shown.add(text);
            }
        }

        /**
         * The run text is the string as a literal operand; each glyph's token holds its code and
         * the bytes it takes there.
         */
        private void addRun(byte[] string, List<TextPosition> glyphs) throws IOException {
            if (glyphs.isEmpty()) {
                return;
            }
            PDFont font = getGraphicsState().getTextState().getFont();
            // Fonts are shared by name; a missing font or name falls back to "Helvetica".
            String fontName = font == null || font.getName() == null ? "Helvetica" : font.getName();
            PdfFont runFont = this.fonts.computeIfAbsent(fontName, PdfFont::new);
            // ISO-8859-1 maps each byte to one char, so offsets in the run text count bytes, the
            // first one after "(" at 1.
            this.index.addTextRun("(" + new String(string, StandardCharsets.ISO_8859_1) + ")", runFont);

            // code, offset in the run text, length
            List<int[]> codes = new ArrayList<>();
            if (font != null) {
                InputStream in = new ByteArrayInputStream(string);
                // With two-byte codes, 4 bytes give codes at offsets 1 and 3, each of length 2.
                int offset = 1;
                while (in.available() > 0) {
                    int before = in.available();
                    int code = font.readCode(in);
                    int length = before - in.available();
                    codes.add(new int[] { code, offset, length });
                    offset += length;
                }
            }

            int next = 0;
            for (TextPosition glyph : glyphs) {
                String unicode = glyph.getUnicode();
                if (unicode == null || unicode.isEmpty()) {
                    continue;
                }
                // The first character code is used, or else the first UTF-16 unit of the text.
                int code = glyph.getCharacterCodes().length > 0 ? glyph.getCharacterCodes()[0] : unicode.charAt(0);
                CharPosition token = new CharPosition(code, 1);
                // The search starts after the last match, so repeated codes map to their later
                // places. A glyph with no match keeps length 1 and no offset.
                for (int i = next; i < codes.size(); i++) {
                    if (codes.get(i)[0] == code) {
                        token.setOffset(codes.get(i)[1]);
                        token.setLength(codes.get(i)[2]);
                        next = i + 1;
                        break;
                    }
                }
                token.setText(unicode);
                token.setMapped(true);

                // The Y of a TextPosition is the baseline from the top, so moving up by the height
                // puts the box at the glyph's top left.
                this.graphics.setTransform(AffineTransform.getTranslateInstance(glyph.getX(), glyph.getY() - glyph.getHeight()));
                this.index.addCharacter(this.graphics, new Rectangle2D.Float(0, 0, glyph.getWidth(), glyph.getHeight()), token);
            }
        }

        void dispose() {
            this.graphics.dispose();
        }
    }
}
