package seltato;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.text.ParseException;

/**
 * A shading of PDF content (the sh operator): an axial or radial shading with an exponential
 * function from colour C0 to C1 is painted as a gradient between its first two coordinates; any
 * other shading is painted in its background colour, else grey.
 */
public class Shading {

    private final PdfDictionary dictionary;

    private final PdfDocument2 document;

    Shading(PdfDictionary dictionary, PdfDocument2 document) {
        this.dictionary = dictionary;
        this.document = document;
    }

    /** The paint that fills the shaded area. */
    public Paint createPaint() {
        try {
            PdfColorSpace colorSpace = PdfColorSpace.of(dictionary.getObject("ColorSpace"), document);
            // A shading without a usable colour space reads its colours as DeviceRGB.
            if (colorSpace == null) {
                colorSpace = PdfColorSpace.forName("DeviceRGB");
            }
            PdfArray coords = dictionary.getArray("Coords");
            PdfObject function = dictionary.getObject("Function");
            // Only a function given as one dictionary gives a gradient; a function array falls
            // through to the background.
            if (coords != null && coords.size() >= 4 && function instanceof PdfDictionary) {
                PdfArray c0 = ((PdfDictionary) function).getArray("C0");
                PdfArray c1 = ((PdfDictionary) function).getArray("C1");
                // Missing C0 or C1 fall back to black and white.
                Color from = c0 == null ? Color.BLACK : colorSpace.toColor(c0.toFloatArray());
                Color to = c1 == null ? Color.WHITE : colorSpace.toColor(c1.toFloatArray());
                // axial: x0 y0 x1 y1; radial: x0 y0 r0 x1 y1 r1
                int second = coords.size() >= 6 ? 3 : 2;
                return new GradientPaint(coords.getFloat(0), coords.getFloat(1), from, coords.getFloat(second),
                        coords.getFloat(second + 1), to);
            }
            PdfArray background = dictionary.getArray("Background");
            if (background != null) {
                return colorSpace.toColor(background.toFloatArray());
            }
        } catch (ParseException | RuntimeException e) {
            // Any parse or runtime failure ends here, so the area is painted grey.
            Logger.logWarning("The shading " + dictionary.getObjectNumber() + " cannot be read: " + e.getMessage());
        }
        return Color.GRAY;
    }
}
