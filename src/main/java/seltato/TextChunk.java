/*
 * Holds one run of text with its font name, size, optional embedded font and optional
 * CharTransform, as filled by PdfStrings.addWrappedChunksWithEncoding. getLineHeight measures the
 * run. toContentStream or toContentStreamHex writes it as a self-contained PDF text object at a
 * given position, as a literal or a hex string.
 */
package seltato;

public class TextChunk {

    private String text;
    private String fontName;
    private float fontSize;
    private int style;
    private CharTransform encoding;
    /** The embedded font the text is set in; null for a standard font known by name only. */
    private EmbeddedFont font;

    public TextChunk() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setFontName(String name) {
        this.fontName = name;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float size) {
        this.fontSize = size;
    }

    public EmbeddedFont getFont() {
        return font;
    }

    public void setFont(EmbeddedFont font) {
        this.font = font;
    }

    /**
     * The height of the line of this text: from the embedded font when there is one, else from
     * Helvetica (Times for a Times font name) at the font size.
     */
    public float getLineHeight() {
        if (font != null) {
            return font.getLineHeight(text, fontSize);
        }
        final boolean times = fontName != null && fontName.toLowerCase().contains("times");
        // Null text is measured as empty, and the last argument is true for any name without
        // "times", a null name included.
        return Fonts.getLineHeight(fontSize, text == null ? "" : text, !times);
    }

    public CharTransform getEncoding() {
        return encoding;
    }

    public void setEncoding(CharTransform to) {
        this.encoding = to;
    }

    @Override
    public String toString() {
        return text + "@ size=" + fontSize + " style=" + style + " font=" + fontName;
    }

    /**
     * rgb, when given, needs at least three entries and sets the fill colour with rg; q and Q keep
     * that colour change from reaching beyond this text.
     */
    public String toContentStream(float x, float y, float[] rgb) {
        StringBuilder result = new StringBuilder();
        // GS
        result.append("q\n");
        if (rgb != null) {
            result.append(rgb[0]).append(' ').append(rgb[1]).append(' ').append(rgb[2]).append(" rg\n");
        }
        // BT
        result.append("BT\n");
        // Tm
        result.append("1 0 0 1 ").append(x).append(' ').append(y).append(" Tm\n");
        // Tf
        result.append('/').append(fontName).append(' ').append(fontSize).append(" Tf\n");
        // 0 Tr
        result.append("0 Tr\n");

        // escapeLiteral needs non-null text, and its output goes between the parentheses of the Tj
        // operator.
        result.append('(').append(escapeLiteral(text)).append(") Tj\n");

        result.append("ET\n");
        result.append("Q\n");

        return result.toString();
    }

    public String toContentStreamHex(float x, float y, float[] rgb) {
        StringBuilder result = new StringBuilder();
        // GS
        result.append("q\n");
        if (rgb != null) {
            result.append(rgb[0]).append(' ').append(rgb[1]).append(' ').append(rgb[2]).append(" rg\n");
        }
        // BT
        result.append("BT\n");
        // Tm
        result.append("1 0 0 1 ").append(x).append(' ').append(y).append(" Tm\n");
        // Tf
        result.append('/').append(fontName).append(' ').append(fontSize).append(" Tf\n");
        // 0 Tr
        result.append("0 Tr\n");

        CharTransform charEncoder = getEncoding();
        // The chunk's own encoding picks the hex form: transformed codes, or one low byte per
        // character when the encoding is null. Null text writes <>.
        result.append("<").append(PdfStrings.toHexString(text, charEncoder)).append("> Tj ").append("\n");

        result.append("ET\n");
        result.append("Q\n");

        return result.toString();
    }

    /**
     * Only '(', ')' and '\' are escaped, as octal \050, \051 and \134; every other char, line
     * breaks included, is copied as is.
     */
    private static String escapeLiteral(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            switch (str.charAt(i)) {
                case '(':
                    sb.append("\\050");
                    break;
                case ')':
                    sb.append("\\051");
                    break;
                case '\\':
                    sb.append("\\134");
                    break;
                default:
                    sb.append(str.charAt(i));
                    break;
            }
        }
        return sb.toString();
    }

}
