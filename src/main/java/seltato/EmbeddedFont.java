package seltato;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * A TrueType font program to be embedded into a PDF, with the metrics that text layout needs.
 */
public class EmbeddedFont {

    /**
     * This context uses the identity transform with antialiasing and fractional metrics, so
     * heights are not rounded to whole pixels. FontRenderContext is immutable, so one instance
     * serves every call.
     */
    private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

    private final byte[] program;

    private final Font font;

    /**
     * @param program the TrueType font program
     * @throws ParseException the bytes are no readable TrueType font
     */
    public EmbeddedFont(byte[] program) throws ParseException {
        this.program = program;
        try {
            this.font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(program));
        } catch (FontFormatException | IOException e) {
            // Offset 0 marks no position. The reason is only in the message, because the cause is
            // not attached.
            throw new ParseException("Cannot read the TrueType font program: " + e.getMessage(), 0);
        }
    }

    /** The font program as given. */
    public byte[] getProgram() {
        return program;
    }

    /** The name of the font as its program gives it. */
    public String getFontName() {
        return font.getFontName();
    }

    /** The height of a line of the given text at the given size: ascent, descent and leading. */
    public float getLineHeight(String text, float fontSize) {
        // The font is derived at the requested size on each call. Null text is measured as the
        // empty string.
        return font.deriveFont(fontSize).getLineMetrics(text == null ? "" : text, RENDER_CONTEXT).getHeight();
    }
}
