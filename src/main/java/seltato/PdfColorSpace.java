package seltato;

import java.awt.Color;

/**
 * A colour space of PDF content: RGB (1), CMYK (2), grey (3) or pattern (11), and how colour
 * components in it become a colour.
 */
public class PdfColorSpace {

    static final int RGB = 1;

    static final int CMYK = 2;

    static final int GRAY = 3;

    static final int PATTERN = 11;

    private final int type;

    PdfColorSpace(int type) {
        this.type = type;
    }

    /**
     * The colour space of a device colour space name or its abbreviation; any other name is RGB.
     */
    public static PdfColorSpace forName(String name) {
        // name must not be null; a switch on a null string throws NullPointerException.
        switch (name) {
            case "DeviceCMYK":
            case "CMYK":
                return new PdfColorSpace(CMYK);
            case "DeviceGray":
            case "G":
            case "CalGray":
                return new PdfColorSpace(GRAY);
            case "Pattern":
                return new PdfColorSpace(PATTERN);
            default:
                return new PdfColorSpace(RGB);
        }
    }

    /**
     * The colour space of a colour space entry of the resources: a name, or an array whose first
     * element names its family (ICC based spaces by their number of components).
     */
    static PdfColorSpace of(PdfObject entry, PdfDocument2 document) throws java.text.ParseException {
        if (entry instanceof PdfName) {
            return forName(((PdfName) entry).getName());
        }
        if (entry instanceof PdfArray && ((PdfArray) entry).size() > 0) {
            PdfArray array = (PdfArray) entry;
            // String.valueOf turns a missing family into "null", which forName() maps to RGB
            // instead of throwing.
            String family = String.valueOf(array.getResolved(document, 0) instanceof PdfName
                    ? ((PdfName) array.getResolved(document, 0)).getName() : null);
            if ("ICCBased".equals(family) && array.size() > 1 && array.getResolved(document, 1) instanceof PdfDictionary) {
                // N defaults to 3. One component is grey, four are CMYK, and any other count is
                // RGB.
                int components = ((PdfDictionary) array.getResolved(document, 1)).getInt("N", 3);
                return new PdfColorSpace(components == 1 ? GRAY : components == 4 ? CMYK : RGB);
            }
            return forName(family);
        }
        // Null for an entry that is neither a name nor a non-empty array.
        return null;
    }

    public int getType() {
        return type;
    }

    /** The colour of the components (each from 0 to 1) in this space; missing ones count as 0. */
    Color toColor(float[] components) {
        // Missing components are padded with 0 and all values are clamped, because Color rejects
        // floats outside 0 to 1.
        float[] c = java.util.Arrays.copyOf(components, 4);
        for (int i = 0; i < c.length; i++) {
            c[i] = Math.max(0f, Math.min(1f, c[i]));
        }
        // The component count wins over the type: one value is grey and four are CMYK. Pattern
        // falls through to RGB using the first three values.
        if (type == GRAY || components.length == 1) {
            return new Color(c[0], c[0], c[0]);
        }
        if (type == CMYK || components.length == 4) {
            // CMYK without a profile: C=0, M=1, Y=1, K=0 gives pure red.
            return new Color((1 - c[0]) * (1 - c[3]), (1 - c[1]) * (1 - c[3]), (1 - c[2]) * (1 - c[3]));
        }
        return new Color(c[0], c[1], c[2]);
    }
}
