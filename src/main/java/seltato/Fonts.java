/*
 * Builds Type1 font dictionaries for PDF documents, estimates glyph widths from per-character
 * tables, and maps PDF font names onto AWT fonts installed on the host. A static initializer fills
 * a shared name set once from the local graphics environment. toAwtFont reads that set through
 * getFontNames to decide whether a cleaned-up name or family exists, and falls back to Helvetica
 * otherwise. Each dictionary builder normalizes the resource name to a leading slash and fills the
 * same keys; createEncodingDict also attaches encodingEntries as a Differences array. The width
 * methods index the FontNames tables by character code, while getLineHeight measures text through
 * one shared render context.
 */
package seltato;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

public final class Fonts {

    /**
     * Each constant carries a name with its leading slash, which createStandardFont writes as
     * BaseFont; the three Courier constants share one fixed width in charWidth.
     */
    public static enum StandardFont {
        TimesRoman("/Times-Roman"),
        TimesBold("/Times-Bold"),
        TimesItalic("/Times-Italic"),
        TimesBoldItalic("/Times-BoldItalic"),
        Helvetica("/Helvetica"),
        HelveticaBold("/Helvetica-Bold"),
        HelveticaOblique("/Helvetica-Oblique"),
        HelveticaBoldOblique("/Helvetica-BoldOblique"),
        Courier("/Courier"),
        CourierBold("/Courier-Bold"),
        CourierOblique("/Courier-Oblique");

        private final String pdfName;

        private StandardFont(String arg) {
            pdfName = arg;
        }

        public String getPdfName() {
            return pdfName;
        }
    }

    /**
     * Holds each installed family name in four spellings, so a lookup by the original, lower-cased
     * or space-free form succeeds. It stays empty when the environment is null or listing families
     * fails, and getFontNames hands out this same instance.
     */
    private static HashSet<String> fontNames = new HashSet<>();

    static {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if (ge != null) {
            String[] names = null;
            try {
                // Only this call is guarded: any Error or Exception it raises is logged and leaves
                // names null, so the loop below is skipped and the set stays empty.
                names = ge.getAvailableFontFamilyNames();
            }
            catch(Error | Exception ex) {
                Logger.logException(ex);
            }

            if (names != null) {
                for (String fn : names) {
                    fontNames.add(fn);
                    fontNames.add(fn.toLowerCase());

                    // For example "Times New Roman" adds "Times New Roman", "times new roman",
                    // "TimesNewRoman" and "timesnewroman"; names that are already space-free or
                    // lower case collapse into fewer set entries.
                    String n = fn.replace(" ", "");
                    fontNames.add(n);
                    fontNames.add(n.toLowerCase());
                }
            }
        }
    }

    /**
     * Shared by getLineHeight; the null transform means identity, and the two true flags turn on
     * anti-aliasing and fractional metrics.
     */
    private static FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    public static PdfDictionary createStandardFont(StandardFont baseFont, String name, PdfDocument2 pdfDoc) throws ParseException {
        // A slash is prefixed only when missing, so "F1" and "/F1" give the same Name; an empty
        // name throws from charAt(0).
        String nm = name.charAt(0) == '/' ? name : "/" + name;
        PdfDictionary fontDict = new PdfDictionary(pdfDoc);
        fontDict.put("Type", PdfName.FONT);
        fontDict.put("Subtype", PdfName.TYPE1);
        fontDict.put("Name", new PdfName(nm));
        fontDict.put("BaseFont", new PdfName(baseFont.getPdfName()));
        fontDict.put("Encoding", PdfName.WIN_ANSI_ENCODING);
        fontDict.put("Flags", PdfInteger.FOUR);
        return fontDict;
    }

    /**
     * Returns the table value for the character times size, where the character code indexes the
     * matching FontNames table directly. The Courier variants all use a fixed 0.6, so Courier at
     * size 10 gives 6.0 for any character.
     */
    public static float charWidth(StandardFont type, int size, char ch) {
        float widthEm = 0f;

        switch (type) {
            case TimesRoman:
                widthEm = FontNames.timesRomanWidths[ch];
                break;

            case TimesBold:
                widthEm = FontNames.timesBoldWidths[ch];
                break;

            case TimesItalic:
                widthEm = FontNames.timesItalicWidths[ch];
                break;

            case TimesBoldItalic:
                widthEm = FontNames.timesBoldItalicWidths[ch];
                break;

            case Helvetica:
                widthEm = FontNames.helveticaWidths[ch];
                break;

            case HelveticaBold:
                widthEm = FontNames.helveticaBoldWidths[ch];
                break;

            case HelveticaOblique:
                widthEm = FontNames.helveticaObliqueWidths[ch];
                break;

            case HelveticaBoldOblique:
                widthEm = FontNames.helveticaBoldObliqueWidths[ch];
                break;

            case Courier:
            case CourierBold:
            case CourierOblique:
                widthEm = 0.6f;
                break;
        }

        return widthEm * size;
    }

    /**
     * Measures the text passed as fontName with a plain Helvetica or Times New Roman font whose
     * size is fontSize rounded to the nearest integer, e.g. 11.5 becomes 12 and 11.4 becomes 11.
     * The result is the line height (ascent plus descent plus leading) from the shared render
     * context.
     */
    public static float getLineHeight(float fontSize, String fontName, boolean isHelv) {
        Font font;
        if (isHelv)
            font = new Font("Helvetica", Font.PLAIN, (int)(fontSize+.5));
        else
            font = new Font("Times New Roman", Font.PLAIN, (int)(fontSize+.5));

        return font.getLineMetrics(fontName, fontRenderContext).getHeight();
    }

    /**
     * Produces a Helvetica font dictionary whose inline encoding starts from StandardEncoding and
     * overrides the codes listed in encodingEntries. Flags is 32 here, unlike the FOUR used by the
     * other builders.
     */
    public static PdfDictionary createEncodingDict(String name, PdfDocument2 pdfDoc) throws ParseException {
        String nm = name.charAt(0) == '/' ? name : "/" + name;
        PdfArray differ = new PdfArray();
        differ.addAll(encodingEntries);
        PdfDictionary encodingDict = new PdfDictionary(pdfDoc);
        encodingDict.put("Type", new PdfName("Encoding", true));
        encodingDict.put("Differences", differ);
        encodingDict.put("BaseEncoding", new PdfName("StandardEncoding", true));

        PdfDictionary fontDict = new PdfDictionary(pdfDoc);
        fontDict.put("Type", PdfName.FONT);
        fontDict.put("Subtype", PdfName.TYPE1);
        fontDict.put("Name", new PdfName(nm));
        fontDict.put("BaseFont", PdfName.HELVETICA);
        fontDict.put("Encoding", encodingDict);
        fontDict.put("Flags", new PdfInteger(32));
        return fontDict;
    }

    /**
     * In a Differences array each integer sets the code for the names that follow, which take
     * consecutive codes: 24 then breve through tilde gives breve 24, caron 25, up to tilde 31, and
     * 128 then bullet gives bullet 128, dagger 129. Order is therefore significant, and because
     * the array is public and mutable, any change affects every later createEncodingDict call.
     */
    public static PdfObject[] encodingEntries = new PdfObject[] {
        new PdfInteger(24), new PdfName("breve", false), new PdfName("caron", false), new PdfName("circumflex", false),
        new PdfName("dotaccent", false), new PdfName("hungarumlaut", false), new PdfName("ogonek", false),
        new PdfName("ring", false), new PdfName("tilde", false), new PdfInteger(39), new PdfName("quotesingle", false),
        new PdfInteger(96), new PdfName("grave", false), new PdfInteger(128), new PdfName("bullet", false),
        new PdfName("dagger", false), new PdfName("daggerdbl", false), new PdfName("ellipsis", false),
        new PdfName("emdash", false), new PdfName("endash", false), new PdfName("florin", false),
        new PdfName("fraction", false), new PdfName("guilsinglleft", false), new PdfName("guilsinglright", false),
        new PdfName("minus", false), new PdfName("perthousand", false), new PdfName("quotedblbase", false),
        new PdfName("quotedblleft", false), new PdfName("quotedblright", false), new PdfName("quoteleft", false),
        new PdfName("quoteright", false), new PdfName("quotesinglbase", false), new PdfName("trademark", false),
        new PdfName("fi", false), new PdfName("fl", false), new PdfName("Lslash", false),
        new PdfName("OE", false), new PdfName("Scaron", false), new PdfName("Ydieresis", false),
        new PdfName("Zcaron", false), new PdfName("dotlessi", false), new PdfName("lslash", false),
        new PdfName("oe", false), new PdfName("scaron", false), new PdfName("zcaron", false),
        new PdfInteger(160), new PdfName("Euro", false), new PdfInteger(164), new PdfName("currency", false),
        new PdfInteger(166), new PdfName("brokenbar", false), new PdfInteger(168), new PdfName("dieresis", false),
        new PdfName("copyright", false), new PdfName("ordfeminine", false), new PdfInteger(172),
        new PdfName("logicalnot", false), new PdfInteger(174), new PdfName("registered", false),
        new PdfName("macron", false), new PdfName("degree", false), new PdfName("plusminus", false),
        new PdfName("twosuperior", false), new PdfName("threesuperior", false), new PdfName("acute", false),
        new PdfName("mu", false), new PdfInteger(183), new PdfName("periodcentered", false),
        new PdfName("cedilla", false), new PdfName("onesuperior", false), new PdfName("ordmasculine", false),
        new PdfInteger(188), new PdfName("onequarter", false), new PdfName("onehalf", false),
        new PdfName("threequarters", false), new PdfInteger(192), new PdfName("Agrave", false),
        new PdfName("Aacute", false), new PdfName("Acircumflex", false), new PdfName("Atilde", false),
        new PdfName("Adieresis", false), new PdfName("Aring", false), new PdfName("AE", false),
        new PdfName("Ccedilla", false), new PdfName("Egrave", false), new PdfName("Eacute", false),
        new PdfName("Ecircumflex", false), new PdfName("Edieresis", false), new PdfName("Igrave", false),
        new PdfName("Iacute", false), new PdfName("Icircumflex", false), new PdfName("Idieresis", false),
        new PdfName("Eth", false), new PdfName("Ntilde", false), new PdfName("Ograve", false),
        new PdfName("Oacute", false), new PdfName("Ocircumflex", false), new PdfName("Otilde", false),
        new PdfName("Odieresis", false), new PdfName("multiply", false), new PdfName("Oslash", false),
        new PdfName("Ugrave", false), new PdfName("Uacute", false), new PdfName("Ucircumflex", false),
        new PdfName("Udieresis", false), new PdfName("Yacute", false), new PdfName("Thorn", false),
        new PdfName("germandbls", false), new PdfName("agrave", false), new PdfName("aacute", false),
        new PdfName("acircumflex", false), new PdfName("atilde", false), new PdfName("adieresis", false),
        new PdfName("aring", false), new PdfName("ae", false), new PdfName("ccedilla", false),
        new PdfName("egrave", false), new PdfName("eacute", false), new PdfName("ecircumflex", false),
        new PdfName("edieresis", false), new PdfName("igrave", false), new PdfName("iacute", false),
        new PdfName("icircumflex", false), new PdfName("idieresis", false), new PdfName("eth", false),
        new PdfName("ntilde", false), new PdfName("ograve", false), new PdfName("oacute", false),
        new PdfName("ocircumflex", false), new PdfName("otilde", false), new PdfName("odieresis", false),
        new PdfName("divide", false), new PdfName("oslash", false), new PdfName("ugrave", false),
        new PdfName("uacute", false), new PdfName("ucircumflex", false), new PdfName("udieresis", false),
        new PdfName("yacute", false), new PdfName("thorn", false), new PdfName("ydieresis", false)
    };

    /**
     * Produces the same dictionary as createStandardFont with StandardFont.HelveticaBold.
     */
    public static PdfDictionary createHelveticaBoldFont(String name, PdfDocument2 pdfDoc) throws ParseException {
        String nm = name.charAt(0) == '/' ? name : "/" + name;
        PdfDictionary fontDict = new PdfDictionary(pdfDoc);
        fontDict.put("Type", PdfName.FONT);
        fontDict.put("Subtype", PdfName.TYPE1);
        fontDict.put("Name", new PdfName(nm));
        fontDict.put("BaseFont", new PdfName("/Helvetica-Bold"));
        fontDict.put("Encoding", PdfName.WIN_ANSI_ENCODING);
        fontDict.put("Flags", PdfInteger.FOUR);
        return fontDict;
    }

    /**
     * Produces the same dictionary as createStandardFont with StandardFont.HelveticaOblique.
     */
    public static PdfDictionary createHelveticaObliqueFont(String name, PdfDocument2 pdfDoc) throws ParseException {
        String nm = name.charAt(0) == '/' ? name : "/" + name;
        PdfDictionary fontDict = new PdfDictionary(pdfDoc);
        fontDict.put("Type", PdfName.FONT);
        fontDict.put("Subtype", PdfName.TYPE1);
        fontDict.put("Name", new PdfName(nm));
        fontDict.put("BaseFont", new PdfName("/Helvetica-Oblique"));
        fontDict.put("Encoding", PdfName.WIN_ANSI_ENCODING);
        fontDict.put("Flags", PdfInteger.FOUR);
        return fontDict;
    }

    /**
     * Picks a table by case-sensitive substring of the family name, testing Courier before
     * Helvetica or Arial, then Times. Codes above 256 get 0.455, and a table entry of 0 is also
     * replaced by 0.455. A name containing none of those substrings keeps -1, which is not 0 and
     * so is returned as is.
     */
    public static float getGlyphWidth(String baseFontName, int style, int cid) {
        float width = -1;
        // The bound is exclusive, so cid 256 still reaches the table lookups.
        if (cid > 256)
            width = 0.455f;

        else if (baseFontName.contains("Courier"))
            width = 0.6f;
        else if (baseFontName.contains("Helvetica") || baseFontName.contains("Arial")) {
            // Style is compared for equality, so Font.BOLD, Font.ITALIC and their combination each
            // pick their own table, and any other value, including Font.PLAIN, falls to the
            // regular one.
            if (style == Font.BOLD)
                width = FontNames.helveticaBoldWidths[cid];
            else if (style == Font.ITALIC)
                width = FontNames.helveticaObliqueWidths[cid];
            else if (style == (Font.ITALIC | Font.BOLD))
                width = FontNames.helveticaBoldObliqueWidths[cid];
            else
                width = FontNames.helveticaWidths[cid];
        }
        else {
            // The Times tables are used only when the name contains "Times"; otherwise width stays
            // -1.
            if (baseFontName.contains("Times")) {
                if (style == Font.BOLD)
                    width = FontNames.timesBoldWidths[cid];
                else if (style == Font.ITALIC)
                    width = FontNames.timesItalicWidths[cid];
                else if (style == (Font.ITALIC | Font.BOLD))
                    width = FontNames.timesBoldItalicWidths[cid];
                else
                    width = FontNames.timesRomanWidths[cid];
            }
        }

        return width != 0 ? width : 0.455f;
    }

    /**
     * Returns the shared set itself, so a change made by a caller is seen by every later toAwtFont
     * call.
     */
    public static Set<String> getFontNames() {
        return fontNames;
    }

    /**
     * Works in stages: expand short names, replace escaped characters, rewrite Times and Courier
     * prefixes, split family from style at a comma or hyphen, strip a PSMT, MT or PS suffix, then
     * check the installed name set. For example "Arial-BoldMT" yields family "Arial" with
     * Font.BOLD and resolves to Arial when that family is installed, otherwise to Helvetica with
     * the same style.
     */
    public static Font toAwtFont(String pdfFontName, int fontSize) {
        switch (pdfFontName) {
            case "Helv":
                pdfFontName = "Helvetica";
                break;

            case "HeBo":
                pdfFontName = "Helvetica-BOLD";
                break;

            case "ZaDb":
                pdfFontName = "ZapfDingbats";
                break;
        }

        // The "#xx" sequences are replaced literally, since # has no special meaning in these
        // replaceAll patterns.
        if (pdfFontName.contains("#20"))
            pdfFontName = pdfFontName.replaceAll("#20", " ");

        if (pdfFontName.contains("#2C"))
            pdfFontName = pdfFontName.replaceAll("#2C", ",");

        if (pdfFontName.contains("#45"))
            pdfFontName = pdfFontName.replaceAll("#45", "-");

        // "Times-Bold" becomes "Times New Roman-Bold" and "Courier-Bold" becomes "Courier
        // New-Bold", keeping the hyphen for the split below. CourierNew must be tested before
        // Courier, otherwise "CourierNew" would become "Courier NewNew".
        if (pdfFontName.startsWith("TimesNewRoman"))
            pdfFontName = "Times New Roman" + pdfFontName.substring(13);

        else if (pdfFontName.startsWith("Times-"))
            pdfFontName = "Times New Roman" + pdfFontName.substring(5);

        else if (pdfFontName.startsWith("CourierNew"))
            pdfFontName = "Courier New" + pdfFontName.substring(10);

        else if (pdfFontName.startsWith("Courier"))
            pdfFontName = "Courier New" + pdfFontName.substring(7);

        String pdfName = pdfFontName;

        // A comma is preferred as the separator; the first hyphen is used only when no comma
        // exists.
        int styleCommaNdx = pdfName.indexOf(',');
        if (styleCommaNdx == -1)
            styleCommaNdx = pdfName.indexOf('-');

        // without a separator the whole name is inspected for style hints
        int style = parseStyleFlags(pdfName, pdfName.substring(styleCommaNdx + 1));
        String familyName = pdfName;

        // For example "Times New Roman-Bold" splits at index 15, giving family "Times New Roman".
        if (styleCommaNdx != -1)
            familyName = pdfName.substring(0, styleCommaNdx);

        // PSMT is tested before MT, so "Times New RomanPSMT" loses all four letters instead of
        // leaving "Times New RomanPS".
        if (familyName.endsWith("PSMT"))
            familyName = familyName.substring(0, familyName.length()-4);
        else if (familyName.endsWith("MT") || familyName.endsWith("PS"))
            familyName = familyName.substring(0, familyName.length()-2);

        boolean fontFound = false;
        // This local shadows the static field but refers to the same set.
        Set<String> fontNames = Fonts.getFontNames();
        // Tries the full name, then the full name with hyphens as spaces, then the family in its
        // own or lower case. A match on either full form replaces familyName with it, undoing the
        // split. When the set has no entries nothing is found and the result is Helvetica.
        if (CollectionUtils.isNotEmpty(fontNames)) {
            String pdfNameAlt = pdfName.replaceAll("-", " ");
            if (fontNames.contains(pdfName)) {
                fontFound = true;
                familyName = pdfName;
            }
            else if (fontNames.contains(pdfNameAlt)) {
                fontFound = true;
                familyName = pdfNameAlt;
            }
            else if (fontNames.contains(familyName) || fontNames.contains(familyName.toLowerCase()))
                fontFound = true;
        }

        // The style parsed earlier is kept even when falling back to Helvetica.
        String mappedFontName = fontFound ? familyName : "Helvetica";
        return new Font(mappedFontName, style, fontSize);
    }

    /**
     * Derives AWT style bits from the lower-cased style part after removing a trailing psmt or mt;
     * bits are ORed, so "BoldItalicMT" gives Font.BOLD | Font.ITALIC. Two tests also look at the
     * full name in its original case: a CMBX prefix, and a bd or sb ending that counts as bold
     * only when the name contains "Adobe".
     */
    private static int parseStyleFlags(String pdfFontName, String styleStr) {
        int style = Font.PLAIN;

        styleStr = styleStr.toLowerCase();

        if (styleStr.endsWith("psmt"))
            styleStr = styleStr.substring(0, styleStr.length()-4);
        else if (styleStr.endsWith("mt"))
            styleStr = styleStr.substring(0, styleStr.length()-2);

        if (styleStr.contains("roman"))
            style = Font.PLAIN;

        if (styleStr.contains("heavy") || styleStr.contains("bold"))
            style |= Font.BOLD;

        // When the name has no separator, styleStr is the whole lower-cased name, so "CMBX10" is
        // caught by the cmbx test.
        if (styleStr.startsWith("cmbx") || pdfFontName.startsWith("CMBX"))
            style |= Font.BOLD;

        if ((styleStr.endsWith("bd") || styleStr.endsWith("sb")) && pdfFontName.contains("Adobe"))
            style |= Font.BOLD;

        if (styleStr.contains("italic") || styleStr.contains("oblique"))
            style |= Font.ITALIC;

        return style;
    }
}
