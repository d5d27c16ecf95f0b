package seltato;

/**
 * Character classes of the PDF syntax for single bytes.
 */
public final class ByteClassifier {

    private ByteClassifier() {
    }

    /**
     * The white-space characters of PDF: NUL, TAB, LF, FF, CR and SPACE.
     */
    public static boolean isWhitespace(int b) {
        return b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32;
    }

    /**
     * The delimiters of PDF: ( ) &lt; &gt; [ ] { } / %.
     */
    public static boolean isDelimiter(int b) {
        return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']' || b == '{' || b == '}'
                || b == '/' || b == '%';
    }

    /**
     * The characters a number may contain: digits, sign and decimal point.
     */
    public static boolean isNumberPart(int b) {
        // This tests single bytes only: every byte of "1-2." passes, though the text is no valid
        // number.
        return (b >= '0' && b <= '9') || b == '-' || b == '+' || b == '.';
    }

    /**
     * The characters of a regular token: neither white space nor delimiter.
     */
    public static boolean isRegular(int b) {
        // Everything else counts as regular, including bytes above 127 and the control bytes that
        // are not white space.
        return !isWhitespace(b) && !isDelimiter(b);
    }
}
