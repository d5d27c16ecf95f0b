package seltato;

/**
 * One character code read from a string operand of a text operator, with where it stands in the
 * content: the bytes it took in the operand, its offset, the text it maps to and the text run it
 * belongs to.
 */
public class CharPosition {

    /** Returned when no character could be read. */
    public static final CharPosition INVALID = new CharPosition(-1, 0);

    private int code;

    private int length;

    private int offset;

    private String text;

    private boolean mapped;

    private boolean hexEncoded;

    private int runNumber;

    public CharPosition(int code, int length) {
        this.code = code;
        this.length = length;
        // A negative code gives empty text; otherwise the code as a char is the text until setText
        // stores the mapped one. Example: code 65 gives "A". Codes above 0xFFFF are cut by the
        // cast.
        this.text = code >= 0 ? String.valueOf((char) code) : "";
    }

    /** The character code; negative when nothing was read. */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /** The number of bytes of the operand this code was read from, escapes included. */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /** The offset of the code in the text of its run. */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Returns the same value as getOffset.
     */
    public int getTextOffset() {
        return offset;
    }

    /** The text the code stands for, from the font's unicode map. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isMapped() {
        return mapped;
    }

    public void setMapped(boolean mapped) {
        this.mapped = mapped;
    }

    /** True when the code was read from a hex string operand. */
    public boolean isHexEncoded() {
        return hexEncoded;
    }

    public void setHexEncoded(boolean hexEncoded) {
        this.hexEncoded = hexEncoded;
    }

    public int getRunNumber() {
        return runNumber;
    }

    public void setRunNumber(int runNumber) {
        this.runNumber = runNumber;
    }

    @Override
    public String toString() {
        // Example: 'A' (65) at 3+1.
        return "'" + text + "' (" + code + ") at " + offset + "+" + length;
    }
}
