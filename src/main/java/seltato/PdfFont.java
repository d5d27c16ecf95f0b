/*
 * Turns a PDF font dictionary into what a renderer needs: a font type, an encoding kind, glyph
 * names, per-code widths, a unicode map and glyph outlines. The dictionary constructor runs
 * loadFontDictionary first, because it sets fontType, encodingType, fontMatrix and the embedded
 * font bytes that loadCharProcs and loadWidths read; char procs, widths and the ToUnicode map come
 * after it. getGlyphArea builds glyph outlines on demand and caches them per character code. It
 * tries the lazily parsed embedded font program first and otherwise uses a Java AWT font picked by
 * base font name. The name-only constructor reads no dictionary, so its glyphs always come from
 * the AWT font.
 */
package seltato;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances hold mutable per-font state: the two glyph area caches are concurrent maps filled
 * inside synchronized(this), while charNameCache and glyphShapes are plain HashMaps.
 */
public class PdfFont implements PdfFontProgram {

    /**
     * Shared by all fonts: an identity transform with anti-aliasing and fractional metrics on,
     * used only to turn fallback text into outlines.
     */
    private static FontRenderContext renderContext = new FontRenderContext(null, true, true);
    /**
     * Returned directly when no Java font or glyph vector is available, so callers get this shared
     * instance rather than a clone.
     */
    private static final Area EMPTY_AREA = new Area();
    private String baseFontName;
    private String fullFontName;
    /**
     * Encoding kind as set in loadFontDictionary: 1 by default, 2 for WinAnsiEncoding, 0 for
     * MacRomanEncoding, 7 for Identity and CID encodings, 8 for the one-byte identity CMaps;
     * getGlyphName passes it to FontNames to pick a table.
     */
    private int encodingType;
    /**
     * Glyph names indexed by character code, filled from the Differences array or by setGlyphName;
     * null entries fall through to later lookups in getGlyphName.
     */
    private String[] glyphNames;
    private HashMap<Integer, Shape> glyphShapes;
    /**
     * Raw CIDToGIDMap stream of a CIDFontType2 descendant, two big-endian bytes per CID.
     */
    private byte[] cidToGidMap;
    /**
     * Type 3 glyph procedures keyed by glyph name, each holding its decoded stream bytes.
     */
    private HashMap<String, byte[]> charProcs;
    private FontType fontType = FontType.TRUETYPE;
    private String fontFileKey;
    private EmbeddedFontProgram embeddedFont;
    /**
     * Set after the first failed parse so loadEmbeddedFont does not retry on every call.
     */
    private boolean embeddedFontFailed;
    private byte[] fontFileBytes;
    /**
     * Code-to-CID table of 65536 entries built by parseCidMap from an embedded CMap; codes not
     * listed stay 0.
     */
    private int[] charCodeMap;
    /**
     * Value-4 bit of the descriptor Flags, the PDF symbolic flag, handed to the embedded font
     * parser.
     */
    private boolean isSymbolicFlag;
    /**
     * Width for CID fonts when a code has no W entry, already divided by 1000; stays 1 when DW is
     * absent.
     */
    private float defaultWidth = 1f;
    /**
     * MissingWidth from the descriptor in glyph units; -1 means none was given.
     */
    private float missingWidth = -1;
    private CharTransform toUnicodeMap;
    private PdfDictionary fontDict;
    private PdfDictionary fontDescriptor;
    private PdfDictionary encodingDict;
    private PdfDictionary fontFileDict;
    private Font javaFont;
    /**
     * Per thread, records whether the last getGlyphArea call on that thread answered with an AWT
     * fallback glyph instead of an embedded one.
     */
    private final ThreadLocal<Boolean> usingAltGlyph = ThreadLocal.withInitial(() -> false);
    /**
     * Both are computed lazily, in isCidFont and isEmbeddedPrintable; null means not yet computed.
     */
    private Boolean isCidFontCache;
    private Boolean embeddedPrintableCache;
    /**
     * Maps glyph units to text space; the default divides by 1000, so a width of 500 becomes 0.5.
     */
    private float[] fontMatrix = new float[]{0.001f, 0, 0, 0.001f, 0, 0};
    /**
     * Widths in text space indexed by code or CID, with -1 marking an unknown width; 256 entries
     * for simple fonts, 65536 for composite fonts.
     */
    private float[] widths;
    /**
     * Outlines made by the embedded program, keyed by character code.
     */
    protected Map<Integer, Area> glyphAreaCache;
    /**
     * Outlines made from the AWT font when the embedded program gives none; kept apart so a hit
     * here can set usingAltGlyph.
     */
    protected Map<Integer, Area> fallbackGlyphAreaCache;

    /**
     * Memoizes the text worked out by getUnicodeText for each code.
     */
    private Map<Integer, String> charNameCache = new HashMap<>();

    /**
     * Used by the dictionary constructor so javaFont and both glyph caches exist before parsing
     * starts.
     */
    PdfFont() {
        this("Helvetica");
    }

    /** Create Java AWT font by base font name instead of using a PDF file.
     * @param fontName one of the standard fonts. Aliases recognized: "Helv", "ZaDb", "Times".
     * @see FontNames */
    public PdfFont(String fontName) {
        // Short aliases become full names before the standard-font check; any name that is not
        // standard ends up as Helvetica.
        if ("Helv".equals(fontName))
            fontName = "Helvetica";
        else if ("ZaDb".equals(fontName))
            fontName = "ZapfDingbats";
        else if ("Times".equals(fontName))
            fontName = "TimesNewRoman";
        if (FontNames.isStandardFont(fontName))
            baseFontName = fontName;
        else
            baseFontName = "Helvetica";
        // The AWT font starts bold, and applyStyle can only add style bits, so this bold is never
        // removed.
        javaFont = Fonts.toAwtFont(baseFontName, Font.BOLD);
        // Concurrent maps let getGlyphArea read without locking; only cache misses enter its
        // synchronized block.
        glyphAreaCache = new ConcurrentHashMap<>(256);
        fallbackGlyphAreaCache = new ConcurrentHashMap<>(256);
    }

    public PdfFont(PdfDocument2 document, PdfDictionary dict) throws ParseException {
        this();
        this.fontDict = dict;

        // This name only feeds the log line below; the fields are set by loadFontDictionary.
        String baseName;
        if (dict.hasKey("BaseFont"))
            baseName = dict.get("BaseFont").toString();
        else if (dict.hasKey("FontName"))
            baseName = dict.get("FontName").toString();
        else
            baseName = dict.getLabel().toString();
        Logger.logVerbose("Parse PDF font '" + baseName + "' with object number " + dict.getObjectNumber());
        // Order matters: loadCharProcs tests fontType, and loadWidths reads fontType and
        // fontMatrix, all of which are set here.
        loadFontDictionary(document);
        loadCharProcs();
        loadWidths(document);
        // A broken ToUnicode stream is logged and skipped, leaving toUnicodeMap null, so text
        // lookup falls back to glyph names and codes.
        try {
            loadToUnicode(document);
        } catch (Exception ex) {
            Logger.logInfo("Cannot parse unicode map of font " + baseFontName + " from dictionary object " + dict.getObjectNumber());
            Logger.logException(ex);
        }
    }

    /** Extract font name, encoding, descendant font and font descriptor. */
    private final void loadFontDictionary(PdfDocument2 document) throws ParseException {
        // 1: BaseFont, 2: FontName -> full font name, prefixed by subset tag, 3: Name -> short font name
        String baseFont;
        // BaseFont may be a name or a string; with neither BaseFont nor FontName the Name entry is
        // taken as is, which gives the text "null" when it is absent too.
        PdfObject baseFontObj = fontDict.getResolved("BaseFont");
        if (baseFontObj == null) {
            PdfName fontName = (PdfName) fontDict.get("FontName");
            baseFont = fontName == null ? null : fontName.getName();
        } else if (baseFontObj instanceof PdfName)
            baseFont = ((PdfName) baseFontObj).getName();
        else
            baseFont = ((PdfString) baseFontObj).textValue();
        // strip subset prefix
        if (baseFont != null) {
            fullFontName = baseFont;
            // A subset tag is six letters and a plus sign: for "ABCDEF+Arial" the '+' sits at
            // index 6 and baseFontName becomes "Arial", while fullFontName keeps the tagged form.
            if (fullFontName.indexOf('+') == 6) {
                baseFontName = fullFontName.substring(7);
            } else
                baseFontName = fullFontName;
        } else
            baseFontName = String.valueOf(fontDict.get("Name"));
        // Default kind when there is no Encoding entry or no recognized encoding name.
        encodingType = 1;
        PdfObject encodingObj = fontDict.getResolved("Encoding");
        if (encodingObj != null) {
            // A named encoding is wrapped in a synthetic dictionary that holds it under "Name", so
            // isUcs2 and the later checks can treat both forms alike.
            if (encodingObj instanceof PdfName) {
                PdfName encName = (PdfName) encodingObj;
                encodingDict = new PdfDictionary(document);
                encodingDict.put("Name", encName);
                String encNameText = encName.getName();
                if (encNameText != null) {
                    if (encNameText.equals("WinAnsiEncoding"))
                        encodingType = 2;
                    else if (encNameText.equals("MacRomanEncoding"))
                        encodingType = 0;
                    else if (encNameText.startsWith("Identity"))  //found in Type0
                        encodingType = 7;
                }
            } else if (encodingObj instanceof PdfDictionary) {
                encodingDict = (PdfDictionary) encodingObj;
                // Only BaseEncoding decides the kind here; a missing or unknown one keeps the
                // default 1.
                PdfBaseObject baseEnc = encodingDict.get("BaseEncoding");
                if (baseEnc instanceof PdfName) {
                    String encText = ((PdfName) baseEnc).getName();
                    if (encText.equals("WinAnsiEncoding"))
                        encodingType = 2;
                    else if (encText.equals("MacRomanEncoding"))
                        encodingType = 0;
                    else if (encText.startsWith("Identity"))  //found in Type0
                        encodingType = 7;
                }
            }
        }
        if (encodingDict != null) {
            // Differences override single codes on top of the base encoding.
            if (encodingDict.get("Differences") != null)
                loadDifferences(document);
            PdfBaseObject typeObj = encodingDict.getResolved("Type");
            // An embedded CMap stream fills charCodeMap from its ranges and makes the font
            // two-byte.
            if ((typeObj != null) && typeObj.equalsString("CMap")) {
                parseCidMap(encodingDict.getStreamData());
                encodingType = 7;
            }
            // CMapName can override the kind set above; for example, an encoding dictionary naming
            // OneByteIdentityH ends with kind 8.
            PdfName cmapName = encodingDict.getTyped("CMapName", PdfName.class);
            if (cmapName != null) {
                if (cmapName.getName().equals("IdentityH") || cmapName.getName().equals("IdentityV"))
                    encodingType = 7;
                else if (cmapName.getName().equals("OneByteIdentityH") || cmapName.getName().equals("OneByteIdentityV"))
                    encodingType = 8;
            }
        } else {
            // no encoding entry
            PdfBaseObject cidMap = fontDict.getResolved("CIDToGIDMap");
            // Without an Encoding entry, an Identity CIDToGIDMap is taken to mean Identity-H, so a
            // synthetic encoding dictionary is made and the kind set to 7.
            if ((cidMap instanceof PdfName) && cidMap.equalsString("Identity")) {
                Logger.logWarning("Font " + getBaseFontName() + " does not contain an Encoding entry. Assuming 'Identity-H' by CIDToGIDMap value.");
                encodingDict = new PdfDictionary(document);
                encodingDict.put("Name", new PdfName("/Identity-H"));
                encodingType = 7;
            }
        }
        // Runs on the top dictionary first, which sets fontType and cidToGidMap when the top
        // dictionary is itself a CID font.
        loadDescendantFont(fontDict);
        // fetch font descriptor
        PdfDictionary fontDictCursor = fontDict;
        PdfObject descriptorObj = fontDict.getResolved("FontDescriptor");
        if (descriptorObj != null) {
            if (!(descriptorObj instanceof PdfDictionary)) throw new ParseException("Unknown object for FontDescriptor: " + PdfBaseObject.describe(descriptorObj), 0);
            fontDescriptor = (PdfDictionary) descriptorObj;
        } else {
            PdfObject descendantsObj = fontDict.getResolved("DescendantFonts");
            if (descendantsObj != null) {
                if (!(descendantsObj instanceof PdfArray)) throw new ParseException("Unknown object for DescendantFonts: " + PdfBaseObject.describe(descendantsObj), 0);
                PdfArray descendants = (PdfArray) descendantsObj;
                // Every descendant is visited; when several carry a FontDescriptor, the last one
                // wins.
                for (int idx = 0; idx < descendants.size(); idx++) {
                    PdfBaseObject descendant = descendants.get(idx);
                    if (descendant instanceof PdfIndirectReference)
                        descendant = document.getObject(descendant.getObjectNumber());
                    if (descendant instanceof PdfDictionary) {
                        fontDictCursor = (PdfDictionary) descendant;
                        // maybe we have a CIDTypeZero font inside this dictionary
                        loadDescendantFont(fontDictCursor);
                        PdfObject cidDescriptor = fontDictCursor.getResolved("FontDescriptor");
                        if (cidDescriptor != null) {
                            if (!(cidDescriptor instanceof PdfDictionary)) throw new ParseException("Unknown object for FontDescriptor: " + PdfBaseObject.describe(cidDescriptor), 0);
                            fontDescriptor = (PdfDictionary) cidDescriptor;
                        }
                    }
                }
            }
        }
        // Rebuilt from the base font name found above, again in bold; italic and bold bits from
        // the descriptor are added next.
        javaFont = Fonts.toAwtFont(baseFontName, Font.BOLD);
        if (fontDescriptor != null) {
            PdfBaseObject flagsObj = fontDescriptor.get("Flags");
            if (flagsObj instanceof PdfNumber) {
                // Only a numeric Flags entry counts; value 4 is the symbolic bit.
                isSymbolicFlag = (((PdfNumber) flagsObj).intValue() & 4) == 4;
            }
            // A negative italic angle adds italic; FontWeight 500 or more adds bold, which the
            // bold base style already has.
            PdfNumber italicAngle = (PdfNumber) fontDescriptor.get("ItalicAngle");
            if (italicAngle != null) {
                if (italicAngle.intValue() < 0)
                    applyStyle(Font.ITALIC);
            }
            PdfNumber fontWeight = (PdfNumber) fontDescriptor.get("FontWeight");
            if (fontWeight != null) {
                if (fontWeight.intValue() >= 500)
                    applyStyle(Font.BOLD);
            }

            // font type from the Subtype of the (descendant) font dictionary
            fontType = PdfFont.parseFontType((PdfName)fontDictCursor.get("Subtype"));
            // CID Type 0 fonts are always treated as two-byte, whatever encoding was read above.
            if ((fontType == FontType.CIDTYPE0) || (fontType == FontType.CIDTYPE0C))
                encodingType = 7;
            // The first entry present among FontFile, FontFile2 and FontFile3 is used, so only one
            // embedded program is loaded.
            if (fontDescriptor.get("FontFile") != null)
                fontFileKey = "FontFile";
            else if (fontDescriptor.get("FontFile2") != null)
                fontFileKey = "FontFile2";
            else if (fontDescriptor.get("FontFile3") != null)
                fontFileKey = "FontFile3";
            // Only numbers are accepted, and the value is truncated to an int.
            PdfBaseObject missingWidthObj = fontDescriptor.get("MissingWidth");
            if (missingWidthObj instanceof PdfNumber)
                missingWidth = ((PdfNumber)missingWidthObj).intValue();
            if (fontFileKey != null) {
                PdfObject fontFileObj = fontDescriptor.getResolved(fontFileKey);
                if (fontFileObj != null) {
                    if (!(fontFileObj instanceof PdfDictionary)) throw new ParseException("Unknown object for " + fontFileKey + ": " + PdfBaseObject.describe(fontFileObj), 0);
                    fontFileDict = (PdfDictionary) fontFileObj;
                }
            }
            // The embedded stream's own Subtype, such as Type1C or OpenType, refines fontType once
            // more.
            if (fontFileDict != null) {
                PdfBaseObject fileSubtype = fontFileDict.get("Subtype");
                if (fileSubtype instanceof PdfName)
                    fontType = PdfFont.parseFontType((PdfName)fileSubtype);
                try {
                    // A stream that cannot be decoded leaves fontFileBytes null, so glyphs fall
                    // back to the AWT font.
                    fontFileBytes = fontFileDict.getStreamData();
                } catch (Exception ex) {
                    Logger.logException(ex, "PDF embedded font could not be read");
                }
            }
        } else {
            // Without a descriptor the type comes from the top Subtype alone, and a FontMatrix
            // entry, as Type 3 fonts carry, replaces the default scaling.
            fontType = detectFontType();
            PdfObject fontMatrixObj = fontDict.getResolved("FontMatrix");
            if (fontMatrixObj != null) {
                if (!(fontMatrixObj instanceof PdfArray)) throw new ParseException("Unknown object for Widths: " + PdfBaseObject.describe(fontMatrixObj), 0);
                fontMatrix = ((PdfArray)fontMatrixObj).toFloatArray();
            }
        }
    }

    /**
     * Reads CMap text line by line and parses mapping lines only between begincidrange/endcidrange
     * or begincidchar/endcidchar. The begin marker is tested after parsing and the end marker
     * before, so neither marker line is read as data. A range line "<0020> <007e> 1" maps
     * 0x20..0x7E to CIDs 1..95, while a bracketed range takes one hex value per code. A cidchar
     * line "<03> 5" maps code 3 to CID 5, with the CID read as decimal.
     */
    private final void parseCidMap(byte[] data) {
        // One slot per possible two-byte code.
        charCodeMap = new int[65536];
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
        // following mappings are supported: either cidrange or cidchar
        boolean inCidRange = false;
        boolean inCidChar = false;
        while (true) {
            String line = null;
            try {
                line = reader.readLine();
            } catch (Exception ex) {}
            if (line == null)
                break;
            if (line.contains("endcodespacerange") || line.contains("endcidrange") || line.contains("endcidchar")) {
                inCidRange = false;
                inCidChar = false;
            }
            if (inCidRange || inCidChar) {
                StringTokenizer tokenizer = new StringTokenizer(line, " <>[]");
                if (inCidChar) {
                    // Lines that do not hold exactly a code and a CID are skipped.
                    if (tokenizer.countTokens() == 2) {
                        int code = Integer.parseInt(tokenizer.nextToken(), 16);
                        int cid = Integer.parseInt(tokenizer.nextToken());
                        if ((code >= 0) && (code < charCodeMap.length))
                            charCodeMap[code] = cid;
                    }
                } else {
                    // line: <bot> <top> firstIndex 1..*
                    boolean bracketed = (line.indexOf('[') != -1);
                    int start = Integer.parseInt(tokenizer.nextToken(), 16);
                    int end = Integer.parseInt(tokenizer.nextToken(), 16);
                    int cid = Integer.parseInt(tokenizer.nextToken(), 10);
                    if (start == end) {
                        if ((start >= 0) && (start < charCodeMap.length))
                            charCodeMap[start] = cid;
                    } else if (start >= 0) {
                        // Codes above 0xFFFF are dropped instead of running past the table.
                        int last = Math.min(end, charCodeMap.length - 1);
                        int offset = 0;
                        for (int code = start; code <= last; code++) {
                            // Bracketed form: each code takes the next hex value from the list
                            // instead of counting up from the first CID.
                            if (bracketed) {
                                cid = Integer.parseInt(tokenizer.nextToken(), 16);
                                charCodeMap[code] = cid;
                            } else {
                                charCodeMap[code] = cid + offset;
                                offset++;
                            }
                        }
                    }
                }
            }
            // Code space ranges are not stored; their lines pass through because neither flag is
            // set for them.
            if (line.contains("begincidrange"))
                inCidRange = true;
            else if (line.contains("begincodespacerange"))
                continue;
            else if (line.contains("begincidchar"))
                inCidChar = true;
        }
    }

    /**
     * Only CIDFontType0 and CIDFontType2 change state, and other subtypes are ignored. For type 2
     * an Identity name leaves cidToGidMap null, so codes map to themselves. Any other name throws,
     * and a stream is kept as raw bytes.
     */
    private final void loadDescendantFont(PdfDictionary descendant) throws ParseException {
        PdfName subtype = (PdfName) descendant.get("Subtype");
        if (subtype == null )
            return;
        if ((subtype.equalsString("CIDFontType0")))
            fontType = FontType.CIDTYPE0;
        else if (subtype.equalsString("CIDFontType2")) {
            fontType = FontType.CIDTYPE2;
            PdfObject cidToGid = descendant.getResolved("CIDToGIDMap");
            if (cidToGid != null) {
                if (cidToGid instanceof PdfName) {
                    String name = ((PdfName) cidToGid).getName();
                    if (!"Identity".equals(name))
                        throw new ParseException("Name value of CIDToGIDMap is " + name, 0);
                } else
                    cidToGidMap = ((PdfDictionary) cidToGid).getStreamData();
            }
        }
    }

    /**
     * Type4 is grouped with Type3 and MMType1 with Type1; any name not listed throws
     * ParseException.
     */
    private static FontType parseFontType(PdfName name) throws ParseException {
        switch (name.getName()) {
            case "Type0":
                return FontType.TYPE0;
            case "Type1":
            case "MMType1":
                return FontType.TYPE1;
            case "Type3":
            case "Type4":
                return FontType.TYPE3;
            case "TrueType":
                return FontType.TRUETYPE;
            case "Type1C":
                return FontType.TYPE1C;
            case "CIDFontType0":
                return FontType.CIDTYPE0;
            case "CIDFontType0C":
                return FontType.CIDTYPE0C;
            case "CIDFontType2":
                return FontType.CIDTYPE2;
            case "OpenType":
                return FontType.OPENTYPE;
            default:
                throw new ParseException("unknown type of font: " + name, 0);
        }
    }

    /**
     * Inverse of parseFontType, used for log text; TYPE3 comes back as "Type3" even when it was
     * read as Type4.
     */
    public static String typeName(FontType type) {
        switch (type) {
            case TYPE0:
                return "Type0";
            case TYPE1:
                return "Type1";
            case TYPE3:
                return "Type3";
            case TRUETYPE:
                return "TrueType";
            case TYPE1C:
                return "Type1C";
            case CIDTYPE0:
                return "CIDFontType0";
            case CIDTYPE0C:
                return "CIDFontType0C";
            case CIDTYPE2:
                return "CIDFontType2";
            case OPENTYPE:
                return "OpenType";
            default:
                return "Unknown Font: " + type;
        }
    }

    /** All font types whose font files contain outline data. */
    public static boolean isOutlineType(FontType type) {
        // TYPE0, TYPE3, CIDTYPE0 and OPENTYPE are excluded, so isEmbeddedPrintable is false for
        // them.
        return (type == FontType.TYPE1) || (type == FontType.TYPE1C) || (type == FontType.TRUETYPE) || (type == FontType.CIDTYPE0C) || (type == FontType.CIDTYPE2);
    }

    /**
     * A number in the Differences array sets the current code, and each following name is stored
     * at that code before the code advances. For example, [32 /space /exclam 65 /A] names codes
     * 32, 33 and 65. Codes outside 0..255 still advance but are not stored.
     */
    private final void loadDifferences(PdfDocument2 document) throws ParseException {
        PdfBaseObject differences = encodingDict.get("Differences");
        if (differences instanceof PdfIndirectReference)
            differences = document.getObject(differences.getObjectNumber());
        if (differences instanceof PdfArray) {
            PdfArray diffArray = (PdfArray) differences;
            int diffCount = diffArray.size();
            glyphNames = new String[256];
            int code = 0;
            for (int idx = 0; idx < diffCount; idx++) {
                PdfBaseObject item = diffArray.get(idx);
                if (item instanceof PdfNumber)
                    code = ((PdfNumber) item).intValue();
                else if (item instanceof PdfName) {
                    if ((code >= 0) && (code < glyphNames.length))
                        glyphNames[code] = ((PdfName) item).getName();
                    code++;
                }
            }
        }
    }

    /** For Type III font */
    private final void loadCharProcs() throws ParseException {
        // Only Type 3 fonts carry glyph procedures, and fontType must already be set by
        // loadFontDictionary.
        if (fontType != FontType.TYPE3)
            return;
        PdfObject charProcsObj = fontDict.getResolved("CharProcs");
        if (charProcsObj != null) {
            PdfDictionary charProcDict = (PdfDictionary) charProcsObj;
            charProcs = new HashMap<>();
            for (String name : charProcDict.getEntries().keySet()) {
                PdfObject proc = charProcDict.getResolved(name);
                charProcs.put(name, ((PdfDictionary)proc).getStreamData());
            }
        }
    }

    private final void loadWidths(PdfDocument2 document) throws ParseException {
        // FirstChar/LastChar of simple fonts
        int firstChar = 1;
        PdfInteger firstCharObj = (PdfInteger) fontDict.get("FirstChar");
        if (firstCharObj != null)
            firstChar = firstCharObj.intValue();
        // endChar is exclusive, one past LastChar.
        int endChar = 1;
        PdfInteger lastCharObj = (PdfInteger) fontDict.get("LastChar");
        if (lastCharObj != null)
            endChar = lastCharObj.intValue() + 1;

        PdfArray widthsArr = null;
        PdfObject widthsObj = fontDict.getResolved("Widths");
        if (widthsObj != null) {
            if (!(widthsObj instanceof PdfArray)) throw new ParseException("Unknown object for Widths: " + PdfBaseObject.describe(widthsObj), 0);
            widthsArr = (PdfArray)widthsObj;
        }
        if (widthsArr != null) {
            widths = new float[256]; // simple fonts use one-byte character codes
            Arrays.fill(widths, -1);
            float abs = Math.abs(1f / fontMatrix[0]);
            int widthIdx = 0;
            // Stops at LastChar, at code 255, or when Widths runs out, whichever comes first.
            for (int code = firstChar; (code < endChar) && (code < widths.length) && (widthIdx < widthsArr.size()); code++, widthIdx ++) {
                float w = (float)((PdfNumber)widthsArr.get(widthIdx)).doubleValue();
                // Type 3 widths are multiplied by |fontMatrix[0]|, others by fontMatrix[0]; with
                // the default 0.001 a width of 600 becomes 0.6 either way.
                float scaled = (fontType == FontType.TYPE3) ? w / abs : w * fontMatrix[0];
                // A negative FirstChar still consumes Widths entries, but nothing is stored for
                // negative codes.
                if (code >= 0)
                    widths[code] = scaled;
            }
        } else {
            // Without a Widths array the font is treated as composite, and widths come from DW and
            // W of the first descendant only.
            widths = new float[65536]; // composite font
            Arrays.fill(widths, -1);
            // DW and W entries of the CID font dictionary
            PdfObject descObj = fontDict.getResolved("DescendantFonts");
            if (descObj != null) {
                if (!(descObj instanceof PdfArray)) throw new ParseException("wrong type of DescendantFonts: " + PdfBaseObject.describe(descObj), 1);
                PdfBaseObject cidDict = ((PdfArray)descObj).get(0);
                if (cidDict instanceof PdfIndirectReference)
                    cidDict = document.getObject(cidDict.getObjectNumber());
                if (!(cidDict instanceof PdfDictionary)) throw new ParseException("wrong type of CID dictionary: " + PdfBaseObject.describe(cidDict), 1);
                PdfDictionary cid = (PdfDictionary)cidDict;
                PdfObject dwObj = cid.getResolved("DW");
                if (null != dwObj) {
                    // default width is given unscaled
                    defaultWidth = ((PdfNumber)dwObj).intValue() / 1000f;
                }
                PdfObject wObj = cid.getResolved("W");
                if (wObj != null) {
                    if (!(wObj instanceof PdfArray)) throw new ParseException("wrong type of W in CID dictionary: " + PdfBaseObject.describe(wObj), 1);
                    PdfArray wArr = (PdfArray)wObj;
                    int wIdx = 0;
                    // W mixes two forms: "start end width" sets a whole range, and "start [w0 w1
                    // ...]" sets consecutive codes. For [1 [500 600] 10 20 300], codes 1 and 2 get
                    // 0.5 and 0.6, and codes 10 to 20 get 0.3.
                    while (wIdx < wArr.size()) {
                        int startCode = ((PdfInteger)wArr.get(wIdx ++)).intValue();
                        PdfBaseObject second = wArr.get(wIdx ++);
                        if (second instanceof PdfIndirectReference)
                            second = document.getObject(second.getObjectNumber());
                        if (second instanceof PdfInteger) {
                            // w: startCode endCode width
                            int endCode = ((PdfNumber)second).intValue();
                            float wv = (float)(((PdfNumber)wArr.get(wIdx ++)).doubleValue() / 1000);
                            // The range is clamped to the table, and a negative start begins at 0.
                            int lastCode = Math.min(endCode, widths.length - 1);
                            for (int code = Math.max(startCode, 0); code <= lastCode; code ++)
                                widths[code] = wv;
                        } else { // c_array: startCode [w0 w1 ...]
                            PdfArray wList = (PdfArray)second;
                            for (int idx = 0; idx < wList.size(); idx ++) {
                                PdfNumber wn = (PdfNumber)wList.get(idx);
                                int target = startCode + idx;
                                if ((target >= 0) && (target < widths.length))
                                    widths[target] = (float)(wn.doubleValue() / 1000);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows only an indirect ToUnicode reference and logs and ignores a direct object. A stream
     * that cannot be decoded leaves toUnicodeMap null without logging.
     */
    private final void loadToUnicode(PdfDocument2 document) throws ParseException {
        PdfBaseObject toUnicodeObj = fontDict.get("ToUnicode");
        if (null == toUnicodeObj)
            return;
        if (!(toUnicodeObj instanceof PdfIndirectReference)) {
            Logger.logWarning("ToUnicode entry of font ignored, since it is no obj ref.");
            return;
        }
        PdfDictionary toUnicodeDict = (PdfDictionary)document.getObject(((PdfIndirectReference) toUnicodeObj).getObjectNumber());
        byte[] data;
        try {
            data = toUnicodeDict.getStreamData();
        } catch (Exception ex) {
            return;
        }
        toUnicodeMap = new CharTransform(data);
    }

    // implements PdfFontProgram
    public boolean hasEmbeddedProgram() {
        // The first call triggers parsing of the embedded program.
        return (loadEmbeddedFont() != null);
    }

    public boolean hasCharCodeMap() {
        return charCodeMap != null;
    }

    public boolean hasToUnicode() {
        return toUnicodeMap != null;
    }

    private final EmbeddedFontProgram loadEmbeddedFont() {
        // Parses once; after a failure embeddedFontFailed blocks retries, and null is returned
        // from then on.
        if ((embeddedFont == null) && (fontFileBytes != null) && !embeddedFontFailed) {
            Logger.logVerbose("Read embedded definition for: " + getBaseFontName() + " in " + fontFileKey + " of type " + typeName(fontType) + " of font obj " + fontDict.getObjectNumber());
            boolean hasEncoding = (fontDict.get("Encoding") != null) || (fontDict.get("BaseEncoding") != null);
            try {
                embeddedFont = EmbeddedFontProgram.create(this, fontType, hasEncoding, encodingType, isSymbolicFlag, fontFileKey, fontFileBytes);
            } catch (Exception ex) {
                Logger.logException(ex, "Could not parse embedded font file of type " + typeName(fontType));
                embeddedFontFailed = true;
            }
        }
        return embeddedFont;
    }

    public FontType getFontType() {
        return fontType;
    }

    /** @return the base font name, not subset */
    public String getBaseFontName() {
        return baseFontName;
    }

    public PdfBaseObject getFontFileEntry(String key) {
        if (fontFileDict == null)
            return null;
        return fontFileDict.get(key);
    }

    /** Return the type of font, but only use information in Font dictionary. */
    private final FontType detectFontType() {
        // A missing Subtype, or any Subtype other than CIDFontType0, Type0 and Type3, keeps the
        // current fontType.
        PdfName subtype = (PdfName)fontDict.get("Subtype");
        if (subtype == null)
            return fontType;
        if ((subtype.equalsString("CIDFontType0")))
            return FontType.CIDTYPE0;
        if ((subtype.equalsString("Type0")))
            return FontType.TYPE0;
        if ((subtype.equalsString("Type3")))
            return FontType.TYPE3;
        return fontType;
    }

    @Override
    public String toString() {
        // Can trigger embedded font parsing through hasEmbeddedProgram.
        return baseFontName + " (type=" + typeName(getFontType()) + " emb=" + hasEmbeddedProgram() + ")";
    }

    public int getEncodingType() {
        return encodingType;
    }

    public void setFontMatrix(double[] values) {
        // Only a six-value array is accepted; anything else leaves the matrix unchanged.
        if ((values == null) || (values.length != fontMatrix.length))
            return;
        int min = Math.min(values.length, 6);
        for (int index = 0; index < min; index ++)
            fontMatrix[index] = (float)values[index];
    }

    public float getFontMatrixValue(int index) {
        return fontMatrix[index];
    }

    /** Determine whether font maps from two byte codes. */
    /**
     * True when the encoding maps two bytes to one character code (Identity-H and Identity-V).
     */
    public boolean isTwoByteEncoding() {
        // Same test as isIdentityEncoding.
        return encodingType == 7;
    }

    /**
     * True when the encoding is one of the UCS-2 CMaps, whose codes are unicode values.
     */
    public boolean isUcs2() {
        if (encodingDict == null) {
            return false;
        }
        // CMapName is preferred over the synthetic Name entry made for named encodings; the match
        // is a substring test for "UCS2".
        PdfBaseObject name = encodingDict.get("CMapName");
        if (name == null) {
            name = encodingDict.get("Name");
        }
        return name != null && name.toString().contains("UCS2");
    }

    /** True when the font dictionary gives its own FontMatrix (Type 3 fonts). */
    public boolean hasFontMatrix() {
        return fontDict != null && fontDict.containsKey("FontMatrix");
    }

    /** True when the font matrix turns the glyphs upside down. */
    public boolean isFontMatrixInverted() {
        // Index 3 is the d component of [a b c d e f], the vertical scale.
        return fontMatrix[3] < 0;
    }

    public boolean isCidFont() {
        // The answer comes from the embedded program when it parses and from fontType otherwise,
        // and it is cached after the first call.
        if (isCidFontCache == null) {
            EmbeddedFontProgram program = loadEmbeddedFont();
            if (program != null)
                isCidFontCache = program.isCidFont();
            else
                isCidFontCache = ((fontType == FontType.CIDTYPE0) || (fontType == FontType.CIDTYPE0C) || (fontType == FontType.CIDTYPE2));
        }
        return isCidFontCache;
    }

    public boolean isIdentityEncoding() {
        return (encodingType == 7);
    }

    public boolean isStandardFont() {
        return FontNames.isStandardFont(baseFontName);
    }

    public Area getGlyphArea(int code) {
        // Looks in the caches without locking, then repeats the lookup inside synchronized(this),
        // so glyphs of one font are built one at a time. Every return is a clone, because Area is
        // mutable and callers may transform it without touching the cache. usingAltGlyph is reset
        // here and set whenever the answer comes from the AWT path.
        usingAltGlyph.set(false);
        Area area = glyphAreaCache.get(code);
        if (area != null)
            return (Area) area.clone();
        area = fallbackGlyphAreaCache.get(code);
        if (area != null) {
            usingAltGlyph.set(true);
            return (Area) area.clone();
        }
        synchronized (this) {
            area = glyphAreaCache.get(code);
            if (area != null)
                return (Area)area.clone();
            area = fallbackGlyphAreaCache.get(code);
            if (area != null) {
                usingAltGlyph.set(true);
                return (Area) area.clone();
            }
            // Glyph id, glyph name and text all go to the embedded program, which uses whichever
            // fits its font kind.
            int gid = mapCharCodeToGid(code);
            String glyphName = getGlyphName(gid);
            String text = getUnicodeText(code);
            // Without any text the code itself is used as a UTF-16 char.
            if (text == null) {
                Logger.logWarning("No display character found for character with ID '" + code
                    + "'.");
                text = Character.toString((char) code);
            }
            EmbeddedFontProgram program = loadEmbeddedFont();
            if (program != null) {
                try {
                    // Only a non-null area is cached; a null result or an exception falls through
                    // to the AWT path.
                    Area area2 = program.createGlyphArea(gid, text, glyphName, hasGlyphNames());
                    if (area2 != null) {
                        area = (Area) area2.clone();
                        glyphAreaCache.put(code, area);
                        return (Area) area.clone();
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                    Logger.logError("Error creating glyph for: " + program.getFontName() + " type " + typeName(program.getFontType()) + " for character '" + text + "'");
                }
            }
            // replace with space as last resort for embedded fonts
            if (program != null) {
                // After the embedded program fails, characters up to 32 for TrueType or up to 127
                // otherwise, and those from 0xF000 up, are drawn as a space; a TrueType code 13,
                // for example, becomes " ".
                if (!text.equals(" ")) {
                    char ch = text.charAt(0);
                    if (ch <= ((program.getFontType() == FontType.TRUETYPE) ? 32 : 127) || (ch >= 0xf000)) {
                        Logger.logVerbose("Could not create glyph area from embedded " + PdfFont.typeName(program.getFontType()) + " font with " +
                            program.getFontName() + " for character '" + text + "' with glyph ID '" + gid
                            + "'. Use space instead.");
                        text = " ";
                    }
                }
            }
            if (javaFont == null) {
                Logger.logWarning("No java font instance exists for PDF font '" + baseFontName + "'.");
                return EMPTY_AREA;
            }
            // Code "4" in ZapfDingbats is drawn as the Unicode check mark U+2714 by the AWT font.
            if (javaFont.getName().equals("ZapfDingbats") && text.equals("4"))
                text = "\u2714";
            // From here on the glyph comes from the AWT font, so it is flagged and stored in the
            // fallback cache.
            usingAltGlyph.set(true);
            GlyphVector vector = javaFont.createGlyphVector(renderContext, text);
            if (vector == null)
                return EMPTY_AREA;
            Shape outline = vector.getOutline();
            area = new Area(outline);
            // correct glyph origin if outside of character box
            double minX = outline.getBounds2D().getX();
            // Shifts the outline right so its left edge sits at x=0; a minX of -0.2 moves it by
            // 0.2.
            if (minX < 0)
                area.transform(AffineTransform.getTranslateInstance(-minX, 0));
            Area area2 = (Area) area.clone();
            fallbackGlyphAreaCache.put(code, area2);
            return (Area) area2.clone();
        }
    }

    public boolean isSymbolic() {
        // Reads Flags again from the descriptor instead of using isSymbolicFlag from loading.
        return (getFlags() & 0x4) == 0x4;
    }

    public boolean hasGlyphNames() {
        return glyphNames != null;
    }

    /**
     * 0 when there is no descriptor or no Flags entry.
     */
    private final int getFlags() {
        PdfDictionary desc = getFontDescriptor();
        if (desc != null) {
            PdfInteger flags = (PdfInteger)desc.get("Flags");
            if (flags != null)
                return flags.intValue();
        }
        return 0;
    }

    final PdfDictionary getFontDict() {
        return fontDict;
    }

    final PdfDictionary getEncodingDict() {
        return encodingDict;
    }

    public PdfDictionary getFontDescriptor() {
        return fontDescriptor;
    }

    /** @return specified character width in font */
    public float getWidth(int code) {
        // Maps the code through charCodeMap and treats -1 and 0 as missing. A missing width gives
        // defaultWidth for CID fonts. Otherwise the AWT metric for the base font is stored, and
        // when that is unknown too, MissingWidth times fontMatrix[0] is used, or 0.45 without
        // MissingWidth. MissingWidth 250 with the default matrix gives 0.25.
        int index = mapCharCode(code);
        if (index < 0)
            index = code;
        float width = -1;
        if ((widths != null) && (index < widths.length))
            width = widths[index];
        if ((width == -1) || (width == 0)) {
            if (isCidFont())
                return defaultWidth;
            width = Fonts.getGlyphWidth(baseFontName, getJavaStyle(), code);
            if ((widths != null) && (code < widths.length))
                widths[index] = width;
            if (width == -1) {
                if (missingWidth == -1)
                    return 0.45f;
                width = missingWidth * fontMatrix[0];
                if ((widths != null) && (code < widths.length))
                    widths[code] = width;
            }
        }
        return width;
    }

    /** Map 1 or 2 byte character strings to words representing glyph id for embedded fonts. */
    public String toGlyphText(String s) {
        return PdfHexString.toGlyphText(s, isCidFont(), toUnicodeMap);
    }

    /** Map text to 1 or 2 byte character codes. */
    public String toCharCodes(String s) {
        return PdfString.toCharCodes(s, toUnicodeMap);
    }

    /** Map char code to glyph id using the CIDToGIDMap or the code map. */
    private final int mapCharCodeToGid(int code) {
        // With a CIDToGIDMap each code reads two big-endian bytes: code 3 reads bytes 6 and 7, and
        // bytes 0x01 0x02 give glyph 258. A code past the end gives -1, and without either map the
        // code is its own glyph id.
        if (null != cidToGidMap) {
            if ((2 * code + 1) >= cidToGidMap.length) {
                Logger.logWarning("CID " + code + " is too large for cidToGidMap of " + cidToGidMap.length + " bytes." );
                return -1;
            } else {
                return ((cidToGidMap[2 * code] & 0xff) << 8) | (cidToGidMap[2 * code + 1] & 0xff);
            }
        }
        if (charCodeMap != null)
            return charCodeMap[code];
        return code;
    }

    public int mapCharCode(int code) {
        // Unlike mapCharCodeToGid this ignores cidToGidMap; with charCodeMap present the code must
        // be below 65536.
        if (charCodeMap != null)
            return charCodeMap[code];
        return code;
    }

    /** Retrieve the text for a character code, cached. */
    public String getUnicodeText(int code) {
        // Every result, fallbacks included, is memoized, so names set later by setGlyphName do not
        // change text for codes already asked for.
        String text = charNameCache.get(code);
        if (text != null)
            return text;
        // CID fonts try ToUnicode, then glyphNames, then the mapped CID taken as a char; simple
        // fonts pass the glyph name to FontNames.glyphNameToUnicode.
        if (isCidFont()) {
            String unicode = lookupToUnicode(code);
            if (unicode != null) {
                charNameCache.put(code, unicode);
                return unicode;
            }
            if (glyphNames != null) { // for CID fonts
                charNameCache.put(code, glyphNames[code]);
                return glyphNames[code];
            }
            if ((charCodeMap != null) && (code < charCodeMap.length)) {
                charNameCache.put(code,String.valueOf((char) charCodeMap[code]));
                return String.valueOf((char) charCodeMap[code]);
            }
        } else {
            String glyphName = getGlyphName(code);
            if (glyphName != null) {
                String mapped = FontNames.glyphNameToUnicode(glyphName);
                if (mapped != null) {
                    charNameCache.put(code, mapped);
                    return mapped;
                }
            }
        }
        // Codes below 32 become a space, and any other code is used as its own UTF-16 char; 65
        // gives "A".
        if (code < 32) {
            charNameCache.put(code," ");
            return " ";
        }
        charNameCache.put(code,String.valueOf((char) code));
        return String.valueOf((char) code);
    }

    public byte[] getCharProc(int code) {
        // Type 3 lookup goes from code to glyph name, then from name to procedure bytes; null when
        // either step has no data.
        if (glyphNames != null) {
            String name = glyphNames[code];
            if (charProcs != null)
                return charProcs.get(name);
        }
        return null;
    }

    public boolean hasCharProcs() {
        return charProcs != null;
    }

    public final String getGlyphName(int code) {
        // Order: names from Differences or setGlyphName, then the embedded program's names, then
        // the FontNames table for encodingType, with the code first remapped through ToUnicode
        // when a map exists.
        if ((glyphNames != null) && (code < glyphNames.length)) {
            String name = glyphNames[code];
            if (name != null)
                return name;
        }
        String name = null;
        if (hasEmbeddedProgram()) {
            try {
                name = getEmbeddedGlyphName(code);
            } catch (ArrayIndexOutOfBoundsException ex) {
                Logger.logException(ex);
            }
        }
        if ((name == null) && (toUnicodeMap != null)) {
            code = toUnicodeMap.mapCode(code);
        }
        if (name == null)
            name = FontNames.getGlyphName(code, encodingType);
        // Unknown or .notdef names become "space", except in WinAnsi (kind 2), where code 173
        // gives "hyphen" and other codes above 40 give "bullet".
        if ((name == null) || (name.equals(".notdef"))) {
            name = "space";
            if ((code > 40) && (encodingType == 2)) {
                if (code == 173)
                    return "hyphen";
                return "bullet";
            }
        }
        return name;
    }

    public final void setGlyphName(int code, String name, boolean wide) {
        // The first call fixes the size: 65536 when wide, else 256; later calls cannot grow it.
        if (glyphNames == null)
            glyphNames = new String[wide ? 65536 : 256];
        // An existing name, such as one from Differences, is kept, so the first name set for a
        // code wins.
        if (glyphNames[code] == null)
            glyphNames[code] = name;
    }

    /** Get cached glyph shape. */
    public Shape getGlyphShape(int code) {
        // Filled only through putGlyphShape; null until the first put.
        if (glyphShapes == null)
            return null;
        return glyphShapes.get(code);
    }

    public void putGlyphShape(int code, Shape shape) {
        if (glyphShapes == null)
            glyphShapes = new HashMap<>();
        glyphShapes.put(code, shape);
    }

    /** Find corresponding unicode character for character code.
     * @return the text representation (one or more characters) of char code if available or null otherwise. */
    private final String lookupToUnicode(int code) {
        if (toUnicodeMap != null)
            return toUnicodeMap.toUnicode(code);
        else
            return null;
    }

    /** Apply bold or italic style bit. */
    public void applyStyle(int style) {
        // Other style values are ignored; bits are OR-ed, so bold and italic add up and are never
        // cleared.
        if ((style == Font.BOLD) || (style == Font.ITALIC)) {
            style = javaFont.getStyle() | style;
            javaFont = javaFont.deriveFont(style);
        }
    }

    /** getStyle()
     * @see java.awt.Font */
    public int getJavaStyle() {
        if (javaFont == null)
            return Font.PLAIN;
        return javaFont.getStyle();
    }

    public boolean isUsingAltGlyph() {
        // Thread-local, so it reflects only the calling thread's last getGlyphArea.
        return usingAltGlyph.get();
    }

    public String getEmbeddedGlyphName(int code) {
        EmbeddedFontProgram program = loadEmbeddedFont();
        if (program != null) {
            // Prefers the program's glyph name array over its map; a code past the array throws
            // ArrayIndexOutOfBoundsException, which getGlyphName catches and logs.
            if (program.glyphNames != null)
                return program.glyphNames[code];
            else if (program.glyphNameMap != null)
                return program.glyphNameMap.get(code);
        }
        return null;
    }

    public boolean isEmbeddedPrintable() {
        // True only when an embedded program parses and has an outline type; cached after the
        // first call.
        if (embeddedPrintableCache == null) {
            EmbeddedFontProgram program = loadEmbeddedFont();
            embeddedPrintableCache = ((program != null) && isOutlineType(program.getFontType()));
        }
        return embeddedPrintableCache;
    }

    final void reset() {
        // Disposes the embedded program and drops the parsed dictionaries, names, widths and maps;
        // both glyph caches are drained with Area::reset applied to each outline. baseFontName,
        // fontType and javaFont stay set.
        if (embeddedFont != null) {
            embeddedFont.dispose();
        }
        fontDict = null;
        fontDescriptor = null;
        if (encodingDict != null)
            encodingDict.release();
        encodingDict = null;
        charProcs = MapValues.clearMap(charProcs);
        glyphAreaCache = MapValues.drainMap(glyphAreaCache, Area::reset);
        fallbackGlyphAreaCache = MapValues.drainMap(fallbackGlyphAreaCache, Area::reset);
        glyphNames = null;
        widths = null;
        cidToGidMap = null;
        if (toUnicodeMap != null)
            toUnicodeMap.clear();
        toUnicodeMap = null;
        fontDict = null;
        fontDescriptor = null;
        encodingDict = null;
        charNameCache = MapValues.clearMap(charNameCache);
    }
}
