package seltato;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Draws PDF content on the graphics of a {@link PdfRendererState}: each command of a content
 * stream through {@link PdfCommandRenderer}, forms and patterns with their own resources and
 * matrix, and images (JPEG through the JDK's image readers, other samples in grey, RGB or CMYK
 * with 1 or 8 bits a component).
 */
public class PdfRenderer implements java.io.Closeable {

    /** The document whose pages {@link #renderPage} draws; null for a renderer of forms only. */
    private PdfDocument2 document;

    public PdfRenderer() {
    }

    /**
     * Opens the bytes of a PDF document for rendering its pages.
     *
     * @throws ParseException if the bytes are no PDF document that can be read
     */
    public PdfRenderer(byte[] documentData) throws ParseException, PdfException {
        this.document = new PdfDocument2(documentData);
    }

    /**
     * The image of one page on white, scale pixels a point (1: 72 dpi).
     *
     * @param pageIndex the index of the page, 0 for the first one
     * @throws ParseException if the index is no page of the document or its content cannot be read
     */
    public BufferedImage renderPage(int pageIndex, float scale) throws ParseException {
        // After close the document is null, so any later call fails here.
        if (pageIndex < 0 || pageIndex >= document.getPageCount()) {
            throw new ParseException("The document has no page with index " + pageIndex + ".", 0);
        }
        PdfPage2 page = document.getPage(pageIndex);
        int rotation = page.getRotation();
        // Quarter turns swap the width and height of the image.
        boolean swap = rotation == 90 || rotation == 270;
        float width = page.getWidth() * scale;
        float height = page.getHeight() * scale;
        // At least 1 x 1 because BufferedImage rejects a zero size. A4 at scale 2 gives 1190 x
        // 1684, and 1684 x 1190 when turned by 90.
        BufferedImage image = new BufferedImage(Math.max(1, Math.round(swap ? height : width)), Math.max(1, Math.round(swap ? width : height)),
                BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        try {
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // user space (origin bottom left) to the image (origin top left), turned clockwise by the page's rotation
            AffineTransform base = new AffineTransform(scale, 0, 0, -scale, -page.getOriginX() * scale,
                    (page.getOriginY() + page.getHeight()) * scale);
            // For 90 an unrotated image point (x, y) goes to (height - y, x). The translations use
            // the scaled sizes so the turned page lands inside the swapped bounds.
            AffineTransform full = rotation == 90 ? new AffineTransform(0, 1, -1, 0, height, 0)
                    : rotation == 180 ? new AffineTransform(-1, 0, 0, -1, width, height)
                    : rotation == 270 ? new AffineTransform(0, -1, 1, 0, 0, width) : new AffineTransform();
            // concatenate applies base first and the rotation after it.
            full.concatenate(base);
            // AWT's (scaleX, shearY, shearX, scaleY, tx, ty) are the PDF a b c d e f in row form.
            PdfMatrix ctm = new PdfMatrix(new double[][] {{full.getScaleX(), full.getShearY(), 0}, {full.getShearX(), full.getScaleY(), 0},
                    {full.getTranslateX(), full.getTranslateY(), 1}});
            PdfRendererState state = new PdfRendererState(graphics, document, page.getDictionary(), pageIndex, ctm);
            List<PdfCommand> commands = ListUtils.parseCommands(page.getContent());
            renderCommands(commands, state);
            ListUtils.recycle(commands);
        } finally {
            graphics.dispose();
        }
        return image;
    }

    @Override
    public void close() {
        document = null;
    }

    /** Draws the commands in order; a command that cannot be drawn is skipped. */
    public void renderCommands(List<?> commands, PdfRendererState state) {
        for (Object command : commands) {
            try {
                // A failing command is logged and skipped; Errors still propagate.
                PdfCommandRenderer.render((PdfCommand) command, state, this);
            } catch (ParseException | RuntimeException e) {
                Logger.logWarning("The PDF command " + ((PdfCommand) command).getOperatorName() + " cannot be drawn: " + e.getMessage());
            }
        }
    }

    /** Draws a form (or the cell of a tiling pattern) with its resources and matrix. */
    public void renderForm(PdfDictionary form, PdfRendererState state) {
        // Saved first so that finally puts the enclosing resources back even after the form
        // replaced them.
        PdfRendererState.Resources resources = state.resources;
        state.saveGraphicsState();
        try {
            PdfArray matrix = form.getArray("Matrix");
            // A Matrix with any other number of entries is ignored.
            if (matrix != null && matrix.size() == 6) {
                PdfCommandRenderer.concatenateMatrixTo(matrix.toFloatArray(), state);
            }
            PdfObject formResources = form.lookup("Resources");
            // A form without its own Resources uses the enclosing ones.
            if (formResources instanceof PdfDictionary) {
                state.resources = new PdfRendererState.Resources((PdfDictionary) formResources, state.document);
            }
            List<PdfCommand> commands = ListUtils.parseCommands(form.getBytes());
            renderCommands(commands, state);
            ListUtils.recycle(commands);
        } catch (ParseException e) {
            Logger.logWarning("The form " + form.getObjectNumber() + " cannot be drawn: " + e.getMessage());
        } finally {
            // Together with the save above, this keeps the form's matrix, clip and resources from
            // leaking into later content.
            state.resources = resources;
            state.restoreGraphicsState();
        }
    }

    /**
     * The image of an image XObject.
     *
     * @param asGray whether the samples are read as shades of grey (a soft mask), whatever the
     *            colour space of the image
     * @param colorSpace (may be null) the colour space of the samples, else the image's own
     * @return the image, null if its samples cannot be read
     */
    public static BufferedImage createImage(PdfDictionary image, boolean asGray, PdfColorSpace colorSpace, PdfRendererState state)
            throws ParseException, IOException {
        byte[] data = image.getStreamBytes();
        PdfObject filter = image.getObject("Filter");
        // Matching on the text catches DCTDecode both as a single name and inside a filter array.
        // ImageIO.read returns null when no reader takes the data. Colour space and mask are
        // ignored for these images.
        if (filter != null && filter.toString().contains("DCTDecode")) {
            return ImageIO.read(new ByteArrayInputStream(data));
        }
        // asGray overrides both the given and the image's own colour space.
        PdfColorSpace space = asGray ? new PdfColorSpace(PdfColorSpace.GRAY)
                : colorSpace != null ? colorSpace : PdfColorSpace.of(image.getObject("ColorSpace"), state.document);
        boolean mask = image.getObject("ImageMask") instanceof PdfBoolean && "true".equals(image.getObject("ImageMask").toString());
        byte[] palette = null;
        if (mask) {
            // a stencil mask paints its 0 bits in the fill colour and leaves the others white
            Color fill = state.graphicsState.getFillColor();
            // Two RGB entries: index 0 for 0 bits, index 3 for 1 bits.
            palette = new byte[] { (byte) fill.getRed(), (byte) fill.getGreen(), (byte) fill.getBlue(), (byte) 255, (byte) 255, (byte) 255 };
        }
        // A mask is read as 1 bit whatever BitsPerComponent says. A missing Width or Height gives
        // 0, and so a null image.
        return createInlineImage(image.getInt("Width", 0), image.getInt("Height", 0), mask ? 1 : image.getInt("BitsPerComponent", 8), data,
                space, palette, false, state);
    }

    /**
     * The image of samples: 1 bit a pixel (through the palette of two RGB colours, or black on
     * white), else 8 bits a component in the colour space (grey when it is null and there is one
     * component a pixel).
     *
     * @param inverse whether 1 bit samples are inverted
     * @return the image, null if the samples do not fill it
     */
    public static BufferedImage createInlineImage(int width, int height, int bitsPerComponent, byte[] data, PdfColorSpace colorSpace,
            byte[] palette, boolean inverse, PdfRendererState state) {
        if (width <= 0 || height <= 0 || data == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        if (bitsPerComponent == 1) {
            // Rows are padded to whole bytes: a width of 10 takes 2 bytes a row.
            int rowBytes = (width + 7) / 8;
            // Short data gives null rather than a partial image.
            if (data.length < rowBytes * height) {
                return null;
            }
            int zero = palette != null && palette.length >= 6 ? rgb(palette, 0) : 0x000000;
            int one = palette != null && palette.length >= 6 ? rgb(palette, 3) : 0xFFFFFF;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The most significant bit comes first: x = 9 reads byte 1, shifted right by
                    // 6.
                    boolean bit = ((data[y * rowBytes + x / 8] >> (7 - x % 8)) & 1) == 1;
                    // inverse swaps which bit value takes the one colour.
                    image.setRGB(x, y, bit != inverse ? one : zero);
                }
            }
            return image;
        }
        // Every bit depth other than 1 is read as 8 bits. The component count comes from the
        // length: 100 x 50 with 15000 bytes gives 3. Integer division ignores trailing bytes.
        int components = data.length / Math.max(1, width * height);
        if (components < 1) {
            return null;
        }
        // Without a given space, 1 component is grey, 4 is CMYK and any other count is RGB.
        PdfColorSpace space = colorSpace != null ? colorSpace : new PdfColorSpace(components == 1 ? PdfColorSpace.GRAY
                : components == 4 ? PdfColorSpace.CMYK : PdfColorSpace.RGB);
        float[] sample = new float[components];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int offset = (y * width + x) * components;
                for (int c = 0; c < components; c++) {
                    // Bytes 0..255 map to 0..1.
                    sample[c] = (data[offset + c] & 0xFF) / 255f;
                }
                image.setRGB(x, y, space.toColor(sample).getRGB());
            }
        }
        return image;
    }

    private static int rgb(byte[] palette, int offset) {
        // Packs the three bytes as 0xRRGGBB.
        return (palette[offset] & 0xFF) << 16 | (palette[offset + 1] & 0xFF) << 8 | (palette[offset + 2] & 0xFF);
    }

    /**
     * Draws an image into the unit square of the current matrix, its first row at the top.
     *
     * @param bitonal whether the image has only two colours (drawn without smoothing)
     */
    public static void drawImage(BufferedImage image, PdfDictionary xObject, boolean bitonal, PdfRendererState state) {
        // A dry run skips the painted-area registration as well.
        if (state.dryRun) {
            return;
        }
        double[][] ctm = state.graphicsState.getCtm().values;
        AffineTransform transform = new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]);
        // Pixel (0, 0) goes to (0, 1) of the unit square. For a 200 x 100 image, pixel (200, 100)
        // goes to (1, 0).
        transform.concatenate(new AffineTransform(1.0 / image.getWidth(), 0, 0, -1.0 / image.getHeight(), 0, 1));
        // Nearest neighbour keeps two-colour edges sharp.
        state.graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, bitonal ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        state.graphics.drawImage(image, transform, null);
        // The device bounds of the drawn image count as painted.
        state.registerShape(transform.createTransformedShape(new java.awt.Rectangle(0, 0, image.getWidth(), image.getHeight())));
    }
}
