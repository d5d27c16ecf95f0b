/*
 * Supplies static lookup data for the 14 standard PDF fonts. During class initialization,
 * buildWidths turns each face's ASCII widths into a 257-entry width table in em. The static block
 * then fills the WinAnsi glyph-name table, derives the two maps between characters and glyph names
 * from it, adds extra names and the StandardEncoding differences, and fills the set of standard
 * font names. getGlyphName and glyphNameToUnicode only read these tables, and isStandardFont only
 * reads the name set.
 */
package seltato;

import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Names and metrics of the standard PDF fonts: the glyph widths of the Helvetica and Times faces
 * (in em, indexed by WinAnsi code), the glyph names of the simple encodings and the unicode text
 * of glyph names.
 */
public final class FontNames {

    /** Encoding types as PdfFont sets them. */
    public static final int MAC_ROMAN = 0;
    public static final int STANDARD = 1;
    public static final int WIN_ANSI = 2;

    /** Widths of the printable ASCII codes 32 to 126, in thousandths of an em. */
    private static final int[] HELVETICA_ASCII = { 278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278,
            333, 278, 278, 556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556, 1015, 667,
            667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667,
            944, 667, 667, 611, 278, 278, 278, 469, 556, 333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500,
            222, 833, 556, 556, 556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584 };

    /**
     * Each face table needs at least 95 entries, because buildWidths reads index code minus 32 for
     * every code from 32 to 126; a shorter array fails class initialization with
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] HELVETICA_BOLD_ASCII = { 278, 333, 474, 556, 556, 889, 722, 238, 333, 333, 389, 584,
            278, 333, 278, 278, 556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 333, 333, 584, 584, 584, 611, 975,
            722, 722, 722, 722, 667, 611, 778, 722, 278, 556, 722, 611, 833, 722, 778, 667, 778, 722, 667, 611, 722,
            667, 944, 667, 667, 611, 333, 278, 333, 584, 556, 333, 556, 611, 556, 611, 556, 333, 611, 611, 278, 278,
            556, 278, 889, 611, 611, 611, 611, 389, 556, 333, 611, 556, 778, 556, 556, 500, 389, 280, 389, 584 };

    /**
     * As in the Helvetica tables, index 0 is the space width, which buildWidths also gives code
     * 160.
     */
    private static final int[] TIMES_ROMAN_ASCII = { 250, 333, 408, 500, 500, 833, 778, 180, 333, 333, 500, 564, 250,
            333, 250, 278, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 278, 278, 564, 564, 564, 444, 921, 722,
            667, 667, 722, 611, 556, 722, 722, 333, 389, 722, 611, 889, 722, 722, 556, 722, 667, 556, 611, 722, 722,
            944, 722, 722, 611, 333, 278, 333, 469, 500, 333, 444, 500, 444, 500, 444, 333, 500, 500, 278, 278, 500,
            278, 778, 500, 500, 500, 500, 333, 389, 278, 500, 500, 722, 500, 500, 444, 480, 200, 480, 541 };

    private static final int[] TIMES_BOLD_ASCII = { 250, 333, 555, 500, 500, 1000, 833, 278, 333, 333, 500, 570, 250,
            333, 250, 278, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 333, 333, 570, 570, 570, 500, 930, 722,
            667, 722, 722, 667, 611, 778, 778, 389, 500, 778, 667, 944, 722, 778, 611, 778, 722, 556, 667, 722, 722,
            1000, 722, 722, 667, 333, 278, 333, 581, 500, 333, 500, 556, 444, 556, 444, 333, 500, 556, 278, 333, 556,
            278, 833, 556, 500, 556, 556, 444, 389, 333, 556, 500, 722, 500, 500, 444, 394, 220, 394, 520 };

    private static final int[] TIMES_ITALIC_ASCII = { 250, 333, 420, 500, 500, 833, 778, 214, 333, 333, 500, 675, 250,
            333, 250, 278, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 333, 333, 675, 675, 675, 500, 920, 611,
            611, 667, 722, 611, 611, 722, 722, 333, 444, 667, 556, 833, 667, 722, 611, 722, 611, 500, 556, 722, 611,
            833, 611, 556, 556, 389, 278, 389, 422, 500, 333, 500, 500, 444, 500, 444, 278, 500, 500, 278, 278, 444,
            278, 722, 500, 500, 500, 500, 389, 389, 278, 500, 444, 667, 444, 444, 389, 400, 275, 400, 541 };

    private static final int[] TIMES_BOLD_ITALIC_ASCII = { 250, 389, 555, 500, 500, 833, 778, 278, 333, 333, 500, 570,
            250, 333, 250, 278, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 333, 333, 570, 570, 570, 500, 832,
            667, 667, 667, 722, 667, 667, 722, 778, 389, 500, 667, 611, 889, 722, 722, 611, 722, 667, 556, 611, 722,
            667, 889, 667, 611, 611, 333, 278, 333, 570, 500, 333, 500, 500, 444, 500, 444, 333, 500, 556, 278, 278,
            500, 278, 778, 556, 500, 500, 500, 389, 389, 278, 556, 444, 667, 500, 444, 389, 348, 220, 348, 570 };

    /**
     * Static fields initialize in textual order, so the ASCII arrays must stay declared above
     * these calls. 556 is the width for codes with no own entry and 1000 the width for the wide
     * codes; the letter A (code 65) reads ascii[33], and 667 becomes 0.667f.
     */
    public static final float[] helveticaWidths = buildWidths(HELVETICA_ASCII, 556, 1000);
    public static final float[] helveticaBoldWidths = buildWidths(HELVETICA_BOLD_ASCII, 556, 1000);
    /**
     * These are the same array objects as the upright tables, so a write through one name shows in
     * the other.
     */
    public static final float[] helveticaObliqueWidths = helveticaWidths;
    public static final float[] helveticaBoldObliqueWidths = helveticaBoldWidths;
    public static final float[] timesRomanWidths = buildWidths(TIMES_ROMAN_ASCII, 500, 1000);
    public static final float[] timesBoldWidths = buildWidths(TIMES_BOLD_ASCII, 500, 1000);
    /**
     * Times Italic alone passes 889, so its wide codes measure 0.889 em instead of 1.0.
     */
    public static final float[] timesItalicWidths = buildWidths(TIMES_ITALIC_ASCII, 500, 889);
    public static final float[] timesBoldItalicWidths = buildWidths(TIMES_BOLD_ITALIC_ASCII, 500, 1000);

    /** The widths used when no font is named: Helvetica. */
    public static final float[] widths = helveticaWidths;

    /** Glyph names of the WinAnsi codes 32 to 255; null where the code has no glyph. */
    private static final String[] WIN_ANSI_NAMES = new String[256];

    /** Glyph names of the StandardEncoding codes that differ from WinAnsi. */
    private static final Map<Integer, String> STANDARD_NAMES = new HashMap<>();

    /**
     * Built from the WinAnsi names; extra names enter only for characters that have no name yet.
     * getGlyphName's MacRoman branch reads it.
     */
    private static final Map<Character, String> UNICODE_TO_NAME = new HashMap<>();

    /**
     * glyphNameToUnicode looks here first, before trying the uni and u forms.
     */
    private static final Map<String, String> NAME_TO_UNICODE = new HashMap<>();

    /**
     * Holds bare names only, without slash or subset tag, which is why isStandardFont strips both
     * before the lookup.
     */
    private static final Set<String> STANDARD_FONTS = new HashSet<>();

    static {
        // The i-th name belongs to code 32 + i, so the order must follow the codes exactly.
        final String ascii = "space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft "
                + "parenright asterisk plus comma hyphen period slash zero one two three four five six seven eight "
                + "nine colon semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W "
                + "X Y Z bracketleft backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n "
                + "o p q r s t u v w x y z braceleft bar braceright asciitilde";
        // Names for codes 128 upward; "-" marks a code with no glyph and is stored as null.
        final String high = "Euro - quotesinglbase florin quotedblbase ellipsis dagger daggerdbl circumflex "
                + "perthousand Scaron guilsinglleft OE - Zcaron - - quoteleft quoteright quotedblleft quotedblright "
                + "bullet endash emdash tilde trademark scaron guilsinglright oe - zcaron Ydieresis space exclamdown "
                + "cent sterling currency yen brokenbar section dieresis copyright ordfeminine guillemotleft "
                + "logicalnot hyphen registered macron degree plusminus twosuperior threesuperior acute mu "
                + "paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf "
                + "threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave "
                + "Eacute Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute "
                + "Ocircumflex Otilde Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn "
                + "germandbls agrave aacute acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex "
                + "edieresis igrave iacute icircumflex idieresis eth ntilde ograve oacute ocircumflex otilde "
                + "odieresis divide oslash ugrave uacute ucircumflex udieresis yacute thorn ydieresis";
        final String[] asciiNames = ascii.split(" ");
        for (int i = 0; i < asciiNames.length; i++) {
            WIN_ANSI_NAMES[32 + i] = asciiNames[i];
        }
        final String[] highNames = high.split(" ");
        for (int i = 0; i < highNames.length; i++) {
            WIN_ANSI_NAMES[128 + i] = "-".equals(highNames[i]) ? null : highNames[i];
        }
        // Decoding one byte with windows-1252 gives the character of a WinAnsi code; 128, for
        // example, becomes U+20AC.
        final Charset winAnsi = Charset.forName("windows-1252");
        for (int code = 32; code < 256; code++) {
            // Codes 160 and 173 carry the names "space" and "hyphen", which already belong to 32
            // and 45. Mapping them would overwrite "space" with the no-break space and "hyphen"
            // with the soft hyphen. Codes 0 to 31 are never visited, and 127 is null.
            if (WIN_ANSI_NAMES[code] == null || code == 160 || code == 173) {
                continue;
            }
            final char c = new String(new byte[] { (byte) code }, winAnsi).charAt(0);
            UNICODE_TO_NAME.put(c, WIN_ANSI_NAMES[code]);
            NAME_TO_UNICODE.put(WIN_ANSI_NAMES[code], String.valueOf(c));
        }
        // Names outside WinAnsi, each paired with the text it stands for.
        final Object[][] extra = { { "fi", "\ufb01" }, { "fl", "\ufb02" }, { "dotlessi", "\u0131" },
                { "Lslash", "\u0141" }, { "lslash", "\u0142" }, { "ogonek", "\u02db" }, { "ring", "\u02da" },
                { "caron", "\u02c7" }, { "hungarumlaut", "\u02dd" }, { "dotaccent", "\u02d9" }, { "breve", "\u02d8" },
                { "fraction", "\u2044" }, { "minus", "\u2212" }, { "nbspace", "\u00a0" }, { "sfthyphen", "\u00ad" },
                { "apple", "\uf8ff" }, { "Delta", "\u2206" }, { "Omega", "\u2126" }, { "pi", "\u03c0" },
                { "notequal", "\u2260" }, { "lessequal", "\u2264" }, { "greaterequal", "\u2265" },
                { "infinity", "\u221e" }, { "partialdiff", "\u2202" }, { "summation", "\u2211" },
                { "product", "\u220f" }, { "integral", "\u222b" }, { "radical", "\u221a" },
                { "approxequal", "\u2248" }, { "lozenge", "\u25ca" } };
        for (Object[] pair : extra) {
            NAME_TO_UNICODE.put((String) pair[0], (String) pair[1]);
            // put lets these names overwrite any earlier entry, but putIfAbsent keeps an existing
            // WinAnsi name for a character. U+00A0 and U+00AD do get nbspace and sfthyphen here,
            // because the loop above skipped 160 and 173.
            UNICODE_TO_NAME.putIfAbsent(((String) pair[1]).charAt(0), (String) pair[0]);
        }
        // Only the StandardEncoding codes whose glyph differs from WinAnsi: getGlyphName falls
        // back to WinAnsi below 127 and returns null for unlisted codes above that.
        final Object[][] standard = { { 39, "quoteright" }, { 96, "quoteleft" }, { 161, "exclamdown" },
                { 162, "cent" }, { 163, "sterling" }, { 164, "fraction" }, { 165, "yen" }, { 166, "florin" },
                { 167, "section" }, { 168, "currency" }, { 169, "quotesingle" }, { 170, "quotedblleft" },
                { 171, "guillemotleft" }, { 172, "guilsinglleft" }, { 173, "guilsinglright" }, { 174, "fi" },
                { 175, "fl" }, { 177, "endash" }, { 178, "dagger" }, { 179, "daggerdbl" }, { 180, "periodcentered" },
                { 182, "paragraph" }, { 183, "bullet" }, { 184, "quotesinglbase" }, { 185, "quotedblbase" },
                { 186, "quotedblright" }, { 187, "guillemotright" }, { 188, "ellipsis" }, { 189, "perthousand" },
                { 191, "questiondown" }, { 193, "grave" }, { 194, "acute" }, { 195, "circumflex" }, { 196, "tilde" },
                { 197, "macron" }, { 198, "breve" }, { 199, "dotaccent" }, { 200, "dieresis" }, { 202, "ring" },
                { 203, "cedilla" }, { 205, "hungarumlaut" }, { 206, "ogonek" }, { 207, "caron" }, { 208, "emdash" },
                { 225, "AE" }, { 227, "ordfeminine" }, { 232, "Lslash" }, { 233, "Oslash" }, { 234, "OE" },
                { 235, "ordmasculine" }, { 241, "ae" }, { 245, "dotlessi" }, { 248, "lslash" }, { 249, "oslash" },
                { 250, "oe" }, { 251, "germandbls" } };
        for (Object[] pair : standard) {
            STANDARD_NAMES.put((Integer) pair[0], (String) pair[1]);
        }
        final String[] fonts = { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic", "Helvetica",
                "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique", "Courier", "Courier-Bold",
                "Courier-Oblique", "Courier-BoldOblique", "Symbol", "ZapfDingbats" };
        for (String font : fonts) {
            STANDARD_FONTS.add(font);
        }
    }

    private FontNames() {
    }

    /**
     * A width table of 257 entries (the codes 0 to 256) in em. The ASCII codes take the given
     * widths; an accented Latin-1 letter takes the width of its base letter; other codes take the
     * default width, the long dashes and the per mille sign the wide one.
     */
    private static float[] buildWidths(int[] ascii, int defaultWidth, int wideWidth) {
        // The table runs from 0 to 256; code 256 matches no branch and keeps the default width.
        final float[] table = new float[257];
        for (int code = 0; code < table.length; code++) {
            int width = defaultWidth;
            if (code >= 32 && code <= 126) {
                width = ascii[code - 32];
            } else if (code == 151 || code == 137 || code == 140 || code == 156 || code == 198) {
                width = wideWidth;
            } else if (code == 160) {
                // Code 160 gets the space width from ascii[0].
                width = ascii[0];
            } else if (code > 160 && code < 256) {
                // Casting to char gives the Latin-1 character, which agrees with windows-1252 from
                // 161 to 255. NFD splits 233 into "e" plus a combining accent, so it takes the
                // width of "e". A character without a decomposition, such as 215, stays one char
                // long and keeps the default.
                final String base = Normalizer.normalize(String.valueOf((char) code), Normalizer.Form.NFD);
                final char first = base.charAt(0);
                if (first >= 32 && first <= 126 && base.length() > 1) {
                    width = ascii[first - 32];
                }
            } else if (code < 32) {
                // Control codes 0 to 31 take no width; 127 to 159, apart from the wide codes, keep
                // the default.
                width = 0;
            }
            // Widths are stored in thousandths, so 556 becomes 0.556f.
            table[code] = width / 1000f;
        }
        return table;
    }

    /**
     * True for the names of the 14 standard fonts, with or without a leading slash or subset tag.
     */
    public static boolean isStandardFont(String fontName) {
        if (fontName == null) {
            return false;
        }
        String name = fontName.startsWith("/") ? fontName.substring(1) : fontName;
        final int plus = name.indexOf('+');
        // Only a six-character tag counts: "/ABCDEF+Times-Bold" becomes "Times-Bold", while a '+'
        // anywhere else stays and the name is then not found. The lookup is case-sensitive.
        if (plus == 6) {
            name = name.substring(plus + 1);
        }
        return STANDARD_FONTS.contains(name);
    }

    /**
     * The glyph name of a code in the simple encoding of the given type (see PdfFont: 0 MacRoman,
     * 1 Standard, 2 WinAnsi); null when the encoding has no glyph for the code.
     */
    public static String getGlyphName(int code, int encodingType) {
        // Codes outside 0 to 255 give null for any encoding type.
        if (code < 0 || code > 255) {
            return null;
        }
        switch (encodingType) {
            case STANDARD:
                // For example, 39 gives "quoteright" where WinAnsi has "quotesingle", 65 gives "A"
                // through the fallback, and 128 gives null.
                if (STANDARD_NAMES.containsKey(code)) {
                    return STANDARD_NAMES.get(code);
                }
                return code < 127 ? WIN_ANSI_NAMES[code] : null;
            case MAC_ROMAN:
                if (code < 128) {
                    return WIN_ANSI_NAMES[code];
                }
                // The byte is decoded with the x-MacRoman charset and named by its character; null
                // when UNICODE_TO_NAME has no name for that character.
                final char c = new String(new byte[] { (byte) code }, Charset.forName("x-MacRoman")).charAt(0);
                return UNICODE_TO_NAME.get(c);
            case WIN_ANSI:
            // Any unknown encoding type is read as WinAnsi.
            default:
                return WIN_ANSI_NAMES[code];
        }
    }

    /**
     * The text a glyph name stands for: the names of the standard Latin glyphs, uniXXXX and uXXXX
     * names, and single letter names; null when the name is not known.
     */
    public static String glyphNameToUnicode(String glyphName) {
        if (glyphName == null || glyphName.isEmpty()) {
            return null;
        }
        String name = glyphName;
        final int dot = name.indexOf('.');
        // A suffix is dropped, so "a.sc" becomes "a"; a dot at position 0 is kept, so ".notdef" is
        // found nowhere and ends as null.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        final String known = NAME_TO_UNICODE.get(name);
        if (known != null) {
            return known;
        }
        try {
            // Each group of four hex digits becomes one UTF-16 unit: "uni0041" gives "A" and
            // "uni00410042" gives "AB".
            if (name.startsWith("uni") && name.length() >= 7 && (name.length() - 3) % 4 == 0) {
                final StringBuilder sb = new StringBuilder();
                for (int i = 3; i < name.length(); i += 4) {
                    sb.append((char) Integer.parseInt(name.substring(i, i + 4), 16));
                }
                return sb.toString();
            }
            // Four to six hex digits form one code point, which may need a surrogate pair, as
            // "u1F600" does.
            if (name.startsWith("u") && name.length() >= 5 && name.length() <= 7) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1), 16)));
            }
        } catch (IllegalArgumentException e) {
            // Bad hex throws NumberFormatException, and a code point such as "u110000" makes
            // Character.toChars throw; both return null at once, skipping the single-letter rule.
            return null;
        }
        if (name.length() == 1) {
            // A one-character name not found in the table stands for itself, as "1" does.
            return name;
        }
        return null;
    }
}
