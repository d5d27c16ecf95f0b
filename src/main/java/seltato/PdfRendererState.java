package seltato;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What drawing the content of one PDF page has reached: the graphics it draws on, the graphics
 * and text state (saved and restored with q and Q), the path being built, the resources of the
 * page or form, and the area painted so far. With dryRun nothing is painted, the painted area is
 * only measured.
 */
public class PdfRendererState {

    public final Graphics2D graphics;

    public final PdfDocument2 document;

    public GraphicsState graphicsState = new GraphicsState();

    public TextState textState = new TextState();

    public final Path path = new Path();

    public Resources resources;

    public final Page page;

    public boolean dryRun;

    /** The last clip path set, in device space. */
    public Shape clipShape;

    /**
     * The tags of the marked-content sequences currently open.
     */
    public final Deque<String> markedContentTags = new ArrayDeque<>();

    public final Deque<String> optionalContentTags = new ArrayDeque<>();

    /** Images already drawn, with whether they are bitonal, by object and name. */
    public final Map<String, KeyValuePair> imageCache = new HashMap<>();

    /** Images that could not be drawn, by object and name. */
    public final Set<String> failedImages = new HashSet<>();

    /** Operands of the last matrix operator (cm, Tm). */
    public final float[] matrixValues = new float[6];

    /** Operands of the last rectangle operator (re). */
    public final float[] rectangleValues = new float[4];

    /** The advance of the last glyph shown, in text space. */
    public double textAdvance;

    /** The position adjustment of a TJ array before the next string, in thousandths of text space. */
    public double textAdjustment;

    /** The bytes of the string being shown. */
    public final ByteArrayOutputStream textBuffer = new ByteArrayOutputStream();

    /** Font size, horizontal scaling and rise of the text being shown. */
    public final double[][] textStateMatrix = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

    /** The translation of the next glyph or line. */
    public final double[][] translationMatrix = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };

    /** The glyphs shown, with their place on the page, when text is collected; else null. */
    public List<TextGlyph> textCollector;

    /** The area painted so far, in device space. */
    private final Area paintedArea = new Area();

    /**
     * The two stacks are pushed and popped together, so they always have the same depth.
     */
    private final Deque<GraphicsState> savedGraphicsStates = new ArrayDeque<>();

    private final Deque<TextState> savedTextStates = new ArrayDeque<>();

    /**
     * @param graphics the graphics to draw on, its transform set to device space
     * @param document the file of the page
     * @param pageDictionary the page
     * @param pageIndex the 0-based index of the page
     * @param ctm the matrix from the page's user space into device space
     */
    public PdfRendererState(Graphics2D graphics, PdfDocument2 document, PdfDictionary pageDictionary, int pageIndex, PdfMatrix ctm)
            throws ParseException {
        this.graphics = graphics;
        this.document = document;
        this.page = new Page(new PdfPage2(pageDictionary, pageIndex));
        // The page's Resources are found through the page tree when the page itself has none.
        this.resources = new Resources(page.getResources(), document);
        // The given matrix is stored, not copied, so the caller must not change it afterwards.
        this.graphicsState.setCtm(ctm);
    }

    public void saveGraphicsState() {
        // Copies are pushed so that changes made after q leave the saved state as it was.
        savedGraphicsStates.push(graphicsState.copy());
        savedTextStates.push((TextState) textState.clone());
        // stateId changes on every q and Q, which tells the versions of the clip apart.
        page.stateId++;
    }

    /** Restores the state last saved; the graphics are clipped to its clip again. */
    public void restoreGraphicsState() {
        if (savedGraphicsStates.isEmpty()) {
            // A Q without a matching q is ignored.
            return;
        }
        graphicsState = savedGraphicsStates.pop();
        textState = savedTextStates.pop();
        // Every restore sets the graphics clip to the saved clip; a null clip removes clipping.
        graphics.setClip(graphicsState.getClip());
        page.stateId++;
    }

    /** Adds a painted or clipping shape (device space) to the area painted so far. */
    public void registerShape(Shape shape) {
        if (shape != null) {
            // Only the bounding box is added, so a diagonal line adds its whole enclosing
            // rectangle.
            paintedArea.add(new Area(shape.getBounds2D()));
        }
    }

    /** The object a resource refers to, read from the file of the page. */
    public PdfObject resolve(PdfReference reference) throws ParseException {
        return reference.resolve(document);
    }

    /** Notes a string shown in the font (while text is collected). */
    public void addText(String text, PdfFont font) {
        Logger.logFine("Text shown with font " + font + ": " + text);
    }

    /** Collects a glyph shown at the shape (device space). */
    public void addGlyph(Shape glyph, CharPosition character) {
        if (textCollector != null) {
            // The glyph is taken through the graphics' current transform, and its bounds are
            // stored with the page index.
            textCollector.add(new TextGlyph(graphics.getTransform().createTransformedShape(glyph).getBounds2D(), page.page.getIndex(),
                    character));
        }
    }

    /**
     * The graphics state of PDF content: transformation, clip, line, colours, transparency and
     * text rendering mode.
     */
    public static final class GraphicsState {

        /**
         * A 3 x 3 identity matrix.
         */
        private PdfMatrix ctm = PdfMatrix.identity(3);

        private Area clip;

        private int clipVersion;

        private float lineWidth = 1;

        private int lineCap;

        private int lineJoin;

        private int miterLimit = 10;

        private PdfColorSpace fillColorSpace = new PdfColorSpace(PdfColorSpace.GRAY);

        private PdfColorSpace strokeColorSpace = new PdfColorSpace(PdfColorSpace.GRAY);

        private Color fillColor = Color.BLACK;

        private Color strokeColor = Color.BLACK;

        private String fillPattern;

        private String strokePattern;

        private float fillAlpha = 1;

        private float strokeAlpha = 1;

        private int textRenderingMode;

        private double imageX;

        private double imageY;

        GraphicsState copy() {
            GraphicsState copy = new GraphicsState();
            // The matrix and clip are deep-copied because both are mutable; colour spaces, colours
            // and names are shared with the saved state.
            copy.ctm = new PdfMatrix(PdfMatrix.copyValues(ctm.values));
            copy.clip = clip == null ? null : new Area(clip);
            copy.clipVersion = clipVersion;
            copy.lineWidth = lineWidth;
            copy.lineCap = lineCap;
            copy.lineJoin = lineJoin;
            copy.miterLimit = miterLimit;
            copy.fillColorSpace = fillColorSpace;
            copy.strokeColorSpace = strokeColorSpace;
            copy.fillColor = fillColor;
            copy.strokeColor = strokeColor;
            copy.fillPattern = fillPattern;
            copy.strokePattern = strokePattern;
            copy.fillAlpha = fillAlpha;
            copy.strokeAlpha = strokeAlpha;
            copy.textRenderingMode = textRenderingMode;
            copy.imageX = imageX;
            copy.imageY = imageY;
            return copy;
        }

        public PdfMatrix getCtm() {
            return ctm;
        }

        public void setCtm(PdfMatrix ctm) {
            this.ctm = ctm;
        }

        public Area getClip() {
            return clip;
        }

        public void setClip(Area clip) {
            this.clip = clip;
        }

        public void setClipVersion(int clipVersion) {
            this.clipVersion = clipVersion;
        }

        public void setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
        }

        public void setLineCap(int lineCap) {
            this.lineCap = lineCap;
        }

        public void setLineJoin(int lineJoin) {
            this.lineJoin = lineJoin;
        }

        public void setMiterLimit(int miterLimit) {
            this.miterLimit = miterLimit;
        }

        /** The stroke of the line settings, its width scaled into device space. */
        public Stroke getStroke() {
            // The square root of the absolute determinant is the mean scale. Scaling both axes by
            // 2 gives det 4, so a line width of 1 becomes 2. Scales of 2 and 0.5 give 1.
            double scale = Math.sqrt(Math.abs(ctm.values[0][0] * ctm.values[1][1] - ctm.values[0][1] * ctm.values[1][0]));
            // PDF's cap codes 0..2 (butt, round, square) and join codes 0..2 (miter, round, bevel)
            // equal BasicStroke's constants. Out-of-range codes are clamped, and the miter limit
            // is kept at least 1, which BasicStroke requires.
            return new BasicStroke((float) (lineWidth * scale), Math.max(0, Math.min(2, lineCap)), Math.max(0, Math.min(2, lineJoin)),
                    Math.max(1, miterLimit));
        }

        public PdfColorSpace getFillColorSpace() {
            return fillColorSpace;
        }

        public void setFillColorSpace(PdfColorSpace colorSpace) {
            this.fillColorSpace = colorSpace;
        }

        public PdfColorSpace getStrokeColorSpace() {
            return strokeColorSpace;
        }

        public void setStrokeColorSpace(PdfColorSpace colorSpace) {
            this.strokeColorSpace = colorSpace;
        }

        /** Sets the fill colour space by its type (1 RGB, 2 CMYK, 3 grey). */
        public void setFillColorSpaceType(int type) {
            this.fillColorSpace = new PdfColorSpace(type);
        }

        public void setStrokeColorSpaceType(int type) {
            this.strokeColorSpace = new PdfColorSpace(type);
        }

        /** Sets the fill colour from components in the fill colour space. */
        public void setFillColorComponents(float[] components) {
            // The colour is converted at once; changing the colour space later does not change it.
            this.fillColor = fillColorSpace.toColor(components);
        }

        public void setStrokeColorComponents(float[] components) {
            this.strokeColor = strokeColorSpace.toColor(components);
        }

        public Color getFillColor() {
            return fillColor;
        }

        public void setFillColor(Color fillColor) {
            this.fillColor = fillColor;
        }

        public Color getStrokeColor() {
            return strokeColor;
        }

        public void setStrokeColor(Color strokeColor) {
            this.strokeColor = strokeColor;
        }

        public void setFillPattern(String name) {
            this.fillPattern = name;
        }

        public String getFillPatternName() {
            return fillPattern;
        }

        public void setStrokePattern(String name) {
            this.strokePattern = name;
        }

        public float getFillAlpha() {
            return fillAlpha;
        }

        public float getStrokeAlpha() {
            return strokeAlpha;
        }

        public int getTextRenderingMode() {
            return textRenderingMode;
        }

        public void setTextRenderingMode(int mode) {
            this.textRenderingMode = mode;
        }

        public void setImageX(double x) {
            this.imageX = x;
        }

        public void setImageY(double y) {
            this.imageY = y;
        }

        /** Images are kept for their next use. */
        public boolean isImageCachingDisabled() {
            return false;
        }

        /** Applies the line width, cap, join, miter limit and the alphas of an ExtGState dictionary. */
        public void applyExtGState(PdfDictionary extGState) throws ParseException {
            if (extGState.getObject("LW") instanceof PdfNumber) {
                lineWidth = Float.parseFloat(extGState.getObject("LW").toString());
            }
            // Keys that are absent leave the current values.
            lineCap = extGState.getInt("LC", lineCap);
            lineJoin = extGState.getInt("LJ", lineJoin);
            miterLimit = extGState.getInt("ML", miterLimit);
            if (extGState.getObject("CA") instanceof PdfNumber) {
                strokeAlpha = Float.parseFloat(extGState.getObject("CA").toString());
            }
            if (extGState.getObject("ca") instanceof PdfNumber) {
                fillAlpha = Float.parseFloat(extGState.getObject("ca").toString());
            }
        }
    }

    /**
     * The path being built by the path operators, in user space, with whether it becomes the clip.
     */
    public static final class Path {

        private Path2D.Float shape = new Path2D.Float();

        private boolean clip;

        public void moveTo(float x, float y) {
            shape.moveTo(x, y);
        }

        public void lineTo(float x, float y) {
            // A lineTo without a current point starts a subpath instead, since Path2D throws
            // without one.
            if (shape.getCurrentPoint() == null) {
                shape.moveTo(x, y);
            } else {
                shape.lineTo(x, y);
            }
        }

        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
            // Curves without a current point are dropped.
            if (shape.getCurrentPoint() != null) {
                shape.curveTo(x1, y1, x2, y2, x3, y3);
            }
        }

        /** A curve whose first control point is the current point (v). */
        public void curveToV(float x2, float y2, float x3, float y3) {
            if (shape.getCurrentPoint() != null) {
                shape.curveTo((float) shape.getCurrentPoint().getX(), (float) shape.getCurrentPoint().getY(), x2, y2, x3, y3);
            }
        }

        /** A curve whose second control point is its end point (y). */
        public void curveToY(float x1, float y1, float x3, float y3) {
            if (shape.getCurrentPoint() != null) {
                shape.curveTo(x1, y1, x3, y3, x3, y3);
            }
        }

        /**
         * Each rectangle is a closed subpath of its own; a negative width or height is kept as
         * given.
         */
        public void rectangle(float x, float y, float width, float height) {
            shape.moveTo(x, y);
            shape.lineTo(x + width, y);
            shape.lineTo(x + width, y + height);
            shape.lineTo(x, y + height);
            shape.closePath();
        }

        public void closePath() {
            if (shape.getCurrentPoint() != null) {
                shape.closePath();
            }
        }

        public void setWindingRule(int rule) {
            shape.setWindingRule(rule);
        }

        public boolean isClip() {
            return clip;
        }

        public void setClip(boolean clip) {
            this.clip = clip;
        }

        /** The path in user space. */
        public Shape getShape() {
            // A clone, so callers cannot change the path being built.
            return (Shape) shape.clone();
        }

        /**
         * The path in device space (transformed by the matrix), or null when it is empty; a path
         * that also clips stays open.
         */
        public Shape createShape(double[][] ctm, boolean clip) {
            if (shape.getCurrentPoint() == null) {
                return null;
            }
            AffineTransform transform = new AffineTransform(ctm[0][0], ctm[0][1], ctm[1][0], ctm[1][1], ctm[2][0], ctm[2][1]);
            return transform.createTransformedShape(shape);
        }

        public void reset() {
            // The winding rule and the clip flag survive the reset.
            int rule = shape.getWindingRule();
            shape = new Path2D.Float(rule);
        }
    }

    /**
     * The resources of a page or form: fonts, images and forms, colour spaces, patterns and
     * shadings by name.
     */
    public static final class Resources {

        private final PdfDictionary dictionary;

        private final PdfDocument2 document;

        private final Map<String, PdfFont> fonts = new HashMap<>();

        public Resources(PdfDictionary dictionary, PdfDocument2 document) {
            this.dictionary = dictionary;
            this.document = document;
        }

        private PdfObject entry(String category, String name) {
            try {
                // Read errors are logged and give null, like a missing entry.
                PdfObject group = dictionary == null ? null : dictionary.lookup(category);
                return group instanceof PdfDictionary ? ((PdfDictionary) group).lookup(name) : null;
            } catch (ParseException e) {
                Logger.logWarning("The resource " + category + "/" + name + " cannot be read: " + e.getMessage());
                return null;
            }
        }

        /** The reference of an image or form, null if there is none. */
        public PdfReference getXObject(String name) {
            try {
                PdfObject group = dictionary == null ? null : dictionary.lookup("XObject");
                // The reference is returned unresolved, so the image or form is read only when
                // drawn.
                return group instanceof PdfDictionary ? ((PdfDictionary) group).getIndirectReference(name) : null;
            } catch (ParseException e) {
                Logger.logWarning("The image or form " + name + " cannot be read: " + e.getMessage());
                return null;
            }
        }

        public PdfColorSpace getColorSpace(String name) {
            try {
                // An unreadable colour space gives null without a log entry.
                return PdfColorSpace.of(entry("ColorSpace", name), document);
            } catch (ParseException e) {
                return null;
            }
        }

        public PdfDictionary getPattern(String name) {
            PdfObject pattern = entry("Pattern", name);
            return pattern instanceof PdfDictionary ? (PdfDictionary) pattern : null;
        }

        public Shading getShading(String name) {
            PdfObject shading = entry("Shading", name);
            return shading instanceof PdfDictionary ? new Shading((PdfDictionary) shading, document) : null;
        }

        /** The font of the name, read once; null if the resources have none. */
        public PdfFont getFont(String name) {
            // containsKey caches missing and failing fonts as null too, so they are not read
            // again.
            if (!fonts.containsKey(name)) {
                PdfObject font = entry("Font", name);
                try {
                    fonts.put(name, font instanceof PdfDictionary ? new PdfFont(document, (PdfDictionary) font) : null);
                } catch (ParseException e) {
                    Logger.logWarning("The font " + name + " cannot be read: " + e.getMessage());
                    fonts.put(name, null);
                }
            }
            return fonts.get(name);
        }
    }

    /**
     * The page being drawn, with a count of the graphics states saved and restored on it, which
     * tells the versions of its clip apart.
     */
    public static final class Page {

        private final PdfPage2 page;

        private int stateId;

        Page(PdfPage2 page) {
            this.page = page;
        }

        public PdfDictionary getResources() throws ParseException {
            return page.getResources();
        }

        /** The number of graphics states saved and restored on the page so far. */
        public int getStateId() {
            return stateId;
        }

        /** Sets the clip versions of pages apart: a range of its own for each page. */
        public int getStateOffset() {
            // Page index 1 starts at 100000. The ranges stay apart while a page has fewer than
            // 100000 saves and restores.
            return page.getIndex() * 100000;
        }
    }
}
