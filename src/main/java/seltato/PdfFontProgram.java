package seltato;

import java.awt.geom.Area;

/**
 * What the renderer needs of a font: its glyph outlines, widths and names.
 */
public interface PdfFontProgram {

    boolean hasEmbeddedProgram();

    FontType getFontType();

    String getBaseFontName();

    boolean isCidFont();

    float getWidth(int code);

    String getGlyphName(int code);

    /**
     * Outlines come back as an Area, so callers can combine them with other shapes.
     */
    Area getGlyphArea(int code);
}
