package seltato;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

/**
 * The font program embedded in a PDF font (FontFile, FontFile2 or FontFile3), read with the Java
 * font support, that gives the glyph outlines at size 1 (one unit per em), as the renderer draws
 * them. TrueType and OpenType programs and Type 1 programs that Java reads are supported; for any
 * other program {@link #create} fails and the renderer falls back to a system font.
 */
public class EmbeddedFontProgram {

    /**
     * Uses identity transform, antialiasing and fractional metrics, so outlines keep fractional
     * coordinates at size 1.
     */
    private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

    /** The glyph names by code of the program's built-in encoding; null when it has none. */
    public String[] glyphNames;

    /** The glyph names by glyph ID, for programs that name their glyphs sparsely; null when none. */
    public Map<Integer, String> glyphNameMap;

    private final FontType fontType;

    private final String fontName;

    /**
     * Whether glyphs are selected by glyph ID (CID fonts and symbolic TrueType fonts without
     * encoding) rather than through the program's Unicode map.
     */
    private final boolean byGlyphId;

    /**
     * This field is not final so that dispose can drop it. createGlyphArea reads it once into a
     * local.
     */
    private Font font;

    private EmbeddedFontProgram(Font font, FontType fontType, String fontName, boolean byGlyphId) {
        this.font = font;
        this.fontType = fontType;
        this.fontName = fontName;
        this.byGlyphId = byGlyphId;
    }

    /**
     * Reads the embedded program of a PDF font.
     *
     * @param pdfFont      the font the program belongs to
     * @param fontType     the type of the font
     * @param hasEncoding  whether the font dictionary names an encoding
     * @param encodingType the encoding type derived from the font dictionary (7: Identity)
     * @param isSymbolic   whether the font descriptor flags the font as symbolic
     * @param fontFileKey  the font descriptor entry holding the program: FontFile (Type 1),
     *                     FontFile2 (TrueType) or FontFile3 (CFF or OpenType)
     * @param program      the bytes of the program
     * @throws ParseException the program is missing or cannot be read
     */
    public static EmbeddedFontProgram create(PdfFont pdfFont, FontType fontType, boolean hasEncoding, int encodingType,
            boolean isSymbolic, String fontFileKey, byte[] program) throws ParseException {
        // An empty program fails here rather than inside Font.createFont.
        if (program == null || program.length == 0) {
            throw new ParseException("The embedded font program is empty.", 0);
        }
        // Only FontFile is read as Type 1. FontFile2 and FontFile3 both go to the TrueType reader,
        // which also reads OpenType.
        final int awtType = "FontFile".equals(fontFileKey) ? Font.TYPE1_FONT : Font.TRUETYPE_FONT;
        final Font font;
        try {
            // At size 1 the outlines come in em units, and the renderer applies the text size and
            // matrix itself.
            font = Font.createFont(awtType, new ByteArrayInputStream(program)).deriveFont(1.0F);
        } catch (FontFormatException | IOException e) {
            throw new ParseException("Cannot read the embedded " + fontFileKey + " program of type " + fontType + ": "
                    + e.getMessage(), 0);
        }
        final boolean cid = isCidType(fontType);
        // Glyph IDs are used for CID fonts, Identity encoding (7) and symbolic TrueType programs
        // without an encoding. Every other font finds its glyphs through the Unicode text.
        final boolean byGlyphId = cid || encodingType == 7
                || (awtType == Font.TRUETYPE_FONT && isSymbolic && !hasEncoding);
        // The PDF's base font name wins. The program's own name is used only when the PDF font or
        // its base name is missing.
        final String name = pdfFont != null && pdfFont.getBaseFontName() != null ? pdfFont.getBaseFontName() : font.getFontName();
        return new EmbeddedFontProgram(font, fontType, name, byGlyphId);
    }

    private static boolean isCidType(FontType type) {
        return type == FontType.CIDTYPE0 || type == FontType.CIDTYPE0C || type == FontType.CIDTYPE2;
    }

    public boolean isCidFont() {
        return isCidType(fontType);
    }

    public FontType getFontType() {
        return fontType;
    }

    public String getFontName() {
        return fontName;
    }

    /**
     * The outline of a glyph at size 1, selected by glyph ID or by its text; null when the program
     * has no such glyph (the caller then uses a fallback).
     *
     * @param gid           the glyph ID the character code maps to, negative if none
     * @param text          the Unicode text of the character
     * @param glyphName     (can be null) the glyph name of the code
     * @param hasGlyphNames whether the PDF font names the glyphs of its codes
     */
    public Area createGlyphArea(int gid, String text, String glyphName, boolean hasGlyphNames) {
        // The field is read once, so the null check and the later use see the same font even if
        // dispose runs in between.
        final Font current = font;
        if (current == null) {
            return null;
        }
        final GlyphVector vector;
        // A negative gid falls back to the text path, even for fonts that select by glyph ID.
        if (byGlyphId && gid >= 0) {
            // An ID at or beyond the program's glyph count gives null, so the caller's fallback
            // applies.
            if (gid >= current.getNumGlyphs()) {
                return null;
            }
            vector = current.createGlyphVector(RENDER_CONTEXT, new int[] {gid});
        } else {
            // canDisplayUpTo returns -1 only when every character has a glyph. A single missing
            // character rejects the whole text.
            if (text == null || text.isEmpty() || current.canDisplayUpTo(text) != -1) {
                return null;
            }
            vector = current.createGlyphVector(RENDER_CONTEXT, text);
        }
        // Only the first glyph is checked. The missing-glyph code would draw the placeholder box,
        // so null lets the caller choose a fallback instead.
        if (vector.getNumGlyphs() == 0 || vector.getGlyphCode(0) == current.getMissingGlyphCode()) {
            return null;
        }
        final Shape outline = vector.getOutline();
        return new Area(outline);
    }

    /** Releases the program; glyphs are no longer given afterwards. */
    public void dispose() {
        // After this, createGlyphArea returns null for every glyph.
        font = null;
        glyphNames = null;
        glyphNameMap = null;
    }
}
