/*
 * Tokenizes PDF content-stream bytes into operations and writes them back as text. Each operation
 * is an opcode packed by ContentOperation.pack plus the raw bytes of its operands. parse drives a
 * byte scanner that skips white space and % comments, and steps over strings, dictionaries, arrays
 * and names with the skip helpers. Any bare word that isOperand rejects is taken as the operator
 * that closes the pending operands. parseCommands builds on parse and cuts each operand range into
 * single operands with splitOperands, except inline images, whose dictionary and data stay one
 * block. serialize writes operations one per line, and sort and recycle are small list helpers.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits PDF content streams into operations (or the commands that draw them) and writes them
 * back, and sorts lists of content parts.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Sorts the list in the natural order of its elements.
     */
    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        // A null list is left alone; Collections.sort is a stable sort, so equal parts keep their
        // order.
        if (list != null) {
            Collections.sort(list);
        }
    }

    /**
     * Splits a content stream into its operations. Operands stay as written (strings, arrays,
     * dictionaries and inline image data included); comments are dropped.
     */
    public static List<ContentOperation> parse(byte[] content) {
        final List<ContentOperation> operations = new ArrayList<>();
        if (content == null) {
            return operations;
        }
        // operandStart is -1 while no operand is pending; otherwise operandStart and operandEnd
        // (exclusive) bound the raw bytes from the first to the last operand, white space between
        // them included, e.g. for "/A  /B Do" with Do rejected by isOperand the operands are "/A
        // /B" with both spaces kept.
        int pos = 0;
        int operandStart = -1;
        int operandEnd = -1;
        final int length = content.length;
        while (pos < length) {
            // Masking gives 0..255, so bytes above 127 are not negative when classified or
            // compared with characters.
            final int b = content[pos] & 0xFF;
            if (ByteClassifier.isWhitespace(b)) {
                pos++;
                continue;
            }
            if (b == '%') {
                while (pos < length && content[pos] != '\n' && content[pos] != '\r') {
                    pos++;
                }
                continue;
            }
            final int tokenStart = pos;
            if (b == '(') {
                pos = skipLiteralString(content, pos);
            } else if (b == '<' && pos + 1 < length && content[pos + 1] == '<') {
                pos = skipNested(content, pos, "<<", ">>");
            } else if (b == '<') {
                // indexOf gives length - 1 when no > follows, so the +1 ends an unclosed hex
                // string at the end of the content.
                pos = indexOf(content, (byte) '>', pos) + 1;
            } else if (b == '[') {
                pos = skipNested(content, pos, "[", "]");
            } else if (b == '/') {
                pos++;
                while (pos < length && ByteClassifier.isRegular(content[pos] & 0xFF)) {
                    pos++;
                }
            } else if (ByteClassifier.isDelimiter(b)) {
                pos++;
            } else {
                while (pos < length && ByteClassifier.isRegular(content[pos] & 0xFF)) {
                    pos++;
                }
                // ISO-8859-1 maps each byte to one char, so the token keeps its bytes as they are.
                final String token = new String(content, tokenStart, pos - tokenStart, StandardCharsets.ISO_8859_1);
                // Only true, false, null and words PdfNumber.parseNumber accepts are operands; any
                // other bare word is an operator and closes the pending operands.
                if (!isOperand(token)) {
                    final byte[] operands = operandStart < 0 ? new byte[0]
                            : slice(content, operandStart, operandEnd);
                    if ("ID".equals(token)) {
                        // inline image data runs up to EI
                        final int dataStart = pos + 1;
                        final int end = findEndOfImage(content, dataStart);
                        operations.add(new ContentOperation(ContentOperation.pack("ID"),
                                concat(operands, slice(content, dataStart, end))));
                        pos = end;
                    } else {
                        operations.add(new ContentOperation(ContentOperation.pack(token), operands));
                    }
                    // Resetting the range and skipping the bookkeeping below keep the operator out
                    // of the next operation's operands.
                    operandStart = -1;
                    continue;
                }
            }
            if (operandStart < 0) {
                operandStart = tokenStart;
            }
            operandEnd = Math.min(pos, length);
        }
        // Operands after the last operator form no operation and are dropped.
        return operations;
    }

    /**
     * Splits a content stream into the commands that draw it: its operations with their operands
     * one by one.
     */
    public static List<PdfCommand> parseCommands(byte[] content) {
        final List<PdfCommand> commands = new ArrayList<>();
        for (ContentOperation operation : parse(content)) {
            final List<byte[]> operands = new ArrayList<>();
            // Inline image operations are recognized by their packed opcode; their operands hold
            // the dictionary, " ID " and the raw data, so they stay one operand.
            if (operation.opcode == ContentOperation.pack("ID")) {
                // the image dictionary and data are read by the inline image command itself
                operands.add(operation.operands);
            } else {
                splitOperands(operation.operands, operands);
            }
            commands.add(new PdfCommand(operation.opcode, operands));
        }
        return commands;
    }

    /**
     * Gives back a list of commands once they are drawn: its commands are dropped.
     */
    public static void recycle(List<?> commands) {
        if (commands != null) {
            // A null list is ignored.
            commands.clear();
        }
    }

    /**
     * Cuts an operand range from parse into single operands with the same skip helpers parse uses,
     * dropping white space; each round advances at least one byte, so the loop ends, e.g. "/F1 12"
     * gives "/F1" and "12".
     */
    private static void splitOperands(byte[] content, List<byte[]> operands) {
        int pos = 0;
        while (pos < content.length) {
            final int b = content[pos] & 0xFF;
            if (ByteClassifier.isWhitespace(b)) {
                pos++;
                continue;
            }
            final int start = pos;
            if (b == '(') {
                pos = skipLiteralString(content, pos);
            } else if (b == '<' && pos + 1 < content.length && content[pos + 1] == '<') {
                pos = skipNested(content, pos, "<<", ">>");
            } else if (b == '<') {
                pos = indexOf(content, (byte) '>', pos) + 1;
            } else if (b == '[') {
                pos = skipNested(content, pos, "[", "]");
            } else {
                // a name (its slash) or a number
                pos++;
                // Any other delimiter byte also lands in this branch and takes the regular bytes
                // after it.
                while (pos < content.length && ByteClassifier.isRegular(content[pos] & 0xFF)) {
                    pos++;
                }
            }
            operands.add(slice(content, start, pos));
        }
    }

    /**
     * Writes operations back as a content stream, one a line.
     */
    public static String serialize(List<ContentOperation> operations) {
        final StringBuilder sb = new StringBuilder();
        for (ContentOperation operation : operations) {
            if (operation.opcode == ContentOperation.pack("ID")) {
                // the image dictionary entries precede ID, the data follows it
                sb.append(operation.toString().replaceFirst(" ID$", "")).append('\n');
                continue;
            }
            sb.append(operation).append('\n');
        }
        return sb.toString();
    }

    private static boolean isOperand(String token) {
        if (token.equals("true") || token.equals("false") || token.equals("null")) {
            return true;
        }
        return PdfNumber.parseNumber(token) != null;
    }

    /**
     * Returns the index just past the ) that closes the string at pos, counting nested
     * parentheses; a backslash skips the byte after it, so escaped parentheses don't count, e.g.
     * "(a(b)c)" at 0 goes to depth 1, 2, 1 and reaches 0 at index 6, giving 7; an unclosed string
     * runs to the content length.
     */
    private static int skipLiteralString(byte[] content, int pos) {
        int depth = 0;
        int i = pos;
        while (i < content.length) {
            final byte c = content[i];
            if (c == '\\') {
                i += 2;
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i + 1;
                }
            }
            i++;
        }
        return content.length;
    }

    /**
     * Returns the index past the close that balances the open at pos; the first match is at pos
     * itself, so depth is 1 from there, literal strings are skipped whole so brackets inside them
     * don't count, and unbalanced input runs to the content length.
     */
    private static int skipNested(byte[] content, int pos, String open, String close) {
        int depth = 0;
        int i = pos;
        while (i < content.length) {
            if (content[i] == '(') {
                i = skipLiteralString(content, i);
                continue;
            }
            if (startsWith(content, i, open)) {
                depth++;
                i += open.length();
                continue;
            }
            if (startsWith(content, i, close)) {
                depth--;
                i += close.length();
                if (depth == 0) {
                    return i;
                }
                continue;
            }
            i++;
        }
        return content.length;
    }

    /**
     * Compares bytes with the text's chars one by one, which matches only for ASCII text such as
     * the brackets used here; false when the text would run past the end.
     */
    private static boolean startsWith(byte[] content, int pos, String text) {
        if (pos + text.length() > content.length) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (content[pos + i] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Not finding the value gives length - 1 rather than -1, so callers that add 1 land on the
     * content length.
     */
    private static int indexOf(byte[] content, byte value, int from) {
        for (int i = from; i < content.length; i++) {
            if (content[i] == value) {
                return i;
            }
        }
        return content.length - 1;
    }

    /** The position of the white space before EI that ends inline image data. */
    private static int findEndOfImage(byte[] content, int from) {
        for (int i = Math.max(from, 0); i + 2 < content.length; i++) {
            if (ByteClassifier.isWhitespace(content[i] & 0xFF) && content[i + 1] == 'E' && content[i + 2] == 'I'
                    && (i + 3 == content.length || !ByteClassifier.isRegular(content[i + 3] & 0xFF))) {
                return i;
            }
        }
        return content.length;
    }

    /**
     * Clamps both ends into the content and the end to at least the start, so an odd range gives a
     * short or empty copy instead of an exception, e.g. start 5 and end 3 give an empty array.
     */
    private static byte[] slice(byte[] content, int start, int end) {
        final int from = Math.max(0, Math.min(start, content.length));
        final int to = Math.max(from, Math.min(end, content.length));
        final byte[] result = new byte[to - from];
        System.arraycopy(content, from, result, 0, result.length);
        return result;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // The result is a, then " ID ", then b; the 4 extra bytes of capacity are that separator.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length + 4);
        out.write(a, 0, a.length);
        out.write(' ');
        out.write('I');
        out.write('D');
        out.write(' ');
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
