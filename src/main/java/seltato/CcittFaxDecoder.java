package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes CCITT Group 3 and Group 4 fax data (ITU-T T.4 and T.6) into a bitmap with one bit per
 * pixel, 1 for black, rows starting on byte boundaries. Modes: 2 mixed one- and two-dimensional
 * rows (T.4, K &gt; 0, a tag bit after each EOL), 3 one-dimensional rows (T.4, K = 0), 4
 * two-dimensional rows (T.6, K &lt; 0). Decoding stops at the end of the data, at an unknown code
 * or at the end of the bitmap; the rows not decoded stay white.
 */
public class CcittFaxDecoder {

    private static final int WHITE = 0;
    private static final int BLACK = 1;

    private static final int MODE_PASS = -2;
    private static final int MODE_HORIZONTAL = -3;
    private static final int MODE_EXTENSION = -4;
    /** Vertical mode codes are VERTICAL plus the offset of a1 from b1 (-3 to 3). */
    private static final int VERTICAL = 1000;

    /** Codes keyed by (length &lt;&lt; 16 | code): run lengths of white and black, and the 2D modes. */
    private static final Map<Integer, Integer> WHITE_CODES = new HashMap<>();
    private static final Map<Integer, Integer> BLACK_CODES = new HashMap<>();
    private static final Map<Integer, Integer> MODE_CODES = new HashMap<>();

    static {
        final String[] whiteTerm = {"00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111", "10011",
            "10100", "00111", "01000", "001000", "000011", "110100", "110101", "101010", "101011", "0100111",
            "0001100", "0001000", "0010111", "0000011", "0000100", "0101000", "0101011", "0010011", "0100100",
            "0011000", "00000010", "00000011", "00011010", "00011011", "00010010", "00010011", "00010100",
            "00010101", "00010110", "00010111", "00101000", "00101001", "00101010", "00101011", "00101100",
            "00101101", "00000100", "00000101", "00001010", "00001011", "01010010", "01010011", "01010100",
            "01010101", "00100100", "00100101", "01011000", "01011001", "01011010", "01011011", "01001010",
            "01001011", "00110010", "00110011", "00110100"};
        final String[] whiteMakeup = {"11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100",
            "01100101", "01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100",
            "011010101", "011010110", "011010111", "011011000", "011011001", "011011010", "011011011", "010011000",
            "010011001", "010011010", "011000", "010011011"};
        final String[] blackTerm = {"0000110111", "010", "11", "10", "011", "0011", "0010", "00011", "000101",
            "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000", "0000010111",
            "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111", "00000101000",
            "00000010111", "00000011000", "000011001010", "000011001011", "000011001100", "000011001101",
            "000001101000", "000001101001", "000001101010", "000001101011", "000011010010", "000011010011",
            "000011010100", "000011010101", "000011010110", "000011010111", "000001101100", "000001101101",
            "000011011010", "000011011011", "000001010100", "000001010101", "000001010110", "000001010111",
            "000001100100", "000001100101", "000001010010", "000001010011", "000000100100", "000000110111",
            "000000111000", "000000100111", "000000101000", "000001011000", "000001011001", "000000101011",
            "000000101100", "000001011010", "000001100110", "000001100111"};
        final String[] blackMakeup = {"0000001111", "000011001000", "000011001001", "000001011011", "000000110011",
            "000000110100", "000000110101", "0000001101100", "0000001101101", "0000001001010", "0000001001011",
            "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100", "0000001110101",
            "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100", "0000001010101",
            "0000001011010", "0000001011011", "0000001100100", "0000001100101"};
        final String[] extendedMakeup = {"00000001000", "00000001100", "00000001101", "000000010010",
            "000000010011", "000000010100", "000000010101", "000000010110", "000000010111", "000000011100",
            "000000011101", "000000011110", "000000011111"};
        // The index of a terminating code is its run length, 0 to 63. Both tables have 64 entries.
        for (int i = 0; i < whiteTerm.length; i++) {
            put(WHITE_CODES, whiteTerm[i], i);
            put(BLACK_CODES, blackTerm[i], i);
        }
        for (int i = 0; i < whiteMakeup.length; i++) {
            // Makeup codes stand for 64 to 1728 in steps of 64 (27 entries).
            put(WHITE_CODES, whiteMakeup[i], (i + 1) * 64);
            put(BLACK_CODES, blackMakeup[i], (i + 1) * 64);
        }
        for (int i = 0; i < extendedMakeup.length; i++) {
            // The extended makeup codes are shared by both colors: 1792 to 2560 in steps of 64.
            put(WHITE_CODES, extendedMakeup[i], 1792 + i * 64);
            put(BLACK_CODES, extendedMakeup[i], 1792 + i * 64);
        }
        put(MODE_CODES, "0001", MODE_PASS);
        put(MODE_CODES, "001", MODE_HORIZONTAL);
        // "1" is V0: a1 lies straight below b1.
        put(MODE_CODES, "1", VERTICAL);
        put(MODE_CODES, "011", VERTICAL + 1);
        put(MODE_CODES, "000011", VERTICAL + 2);
        put(MODE_CODES, "0000011", VERTICAL + 3);
        put(MODE_CODES, "010", VERTICAL - 1);
        put(MODE_CODES, "000010", VERTICAL - 2);
        put(MODE_CODES, "0000010", VERTICAL - 3);
        // The extension code is read only to end the row.
        put(MODE_CODES, "0000001", MODE_EXTENSION);
    }

    private static void put(Map<Integer, Integer> table, String code, int value) {
        table.put((code.length() << 16) | Integer.parseInt(code, 2), value);
    }

    private final int width;
    private final int height;
    private final int fillOrder;
    private final int mode;

    private byte[] data;
    private long bitPos;

    /**
     * @param width     the pixels of a row (the Columns of the image)
     * @param height    the rows, 0 if not known
     * @param fillOrder 1: the first pixel in the high bit of a byte, 2: in the low bit
     * @param mode      2 mixed 1D/2D (K &gt; 0), 3 one-dimensional (K = 0), 4 two-dimensional (K &lt; 0)
     */
    public CcittFaxDecoder(int width, int height, int fillOrder, int mode) {
        this.width = width;
        this.height = height;
        this.fillOrder = fillOrder;
        this.mode = mode;
    }

    /**
     * Decodes the fax data into the bitmap.
     *
     * @param encoded the fax data
     * @param decoded the bitmap to fill, 1 bits for black pixels
     */
    public void decode(byte[] encoded, byte[] decoded) {
        this.data = encoded;
        this.bitPos = 0;
        // If the height is known, the row stride follows from the bitmap size. Otherwise rows are
        // padded to whole bytes, so a width of 1728 gives 216 bytes.
        final int rowBytes = height > 0 ? decoded.length / height : (width + 7) >> 3;
        // A width of 0 uses every bit of a row.
        final int columns = width > 0 ? width : rowBytes * 8;
        if (rowBytes <= 0 || columns <= 0) {
            return;
        }
        // A partial row at the end of the bitmap is left untouched.
        final int rows = decoded.length / rowBytes;
        // The first 2D row is coded against an imaginary all-white row, whose only changes are at
        // the row end.
        int[] reference = {columns, columns};
        for (int row = 0; row < rows; row++) {
            boolean twoDimensional = mode == 4;
            if (mode != 4) {
                // Mode 4 (T.6) has no EOLs. In modes 2 and 3 an EOL before each row is optional.
                skipEol();
                if (mode == 2) {
                    // A tag bit of 1 marks a one-dimensional row and 0 a two-dimensional one.
                    final int tag = readBit();
                    if (tag < 0) {
                        return;
                    }
                    twoDimensional = tag == 0;
                }
            }
            final int[] changes = twoDimensional ? decode2dRow(reference, columns) : decode1dRow(columns);
            // null means nothing of the row could be decoded, so decoding stops and the remaining
            // rows stay white.
            if (changes == null) {
                return;
            }
            fillRow(decoded, row * rowBytes, changes, columns);
            // Each decoded row is the reference for the next two-dimensional row.
            reference = changes;
        }
    }

    /** Skips fill bits and an EOL (eleven or more zeros and a one) if one follows. */
    private void skipEol() {
        final long start = bitPos;
        int zeros = 0;
        int bit;
        while ((bit = readBit()) == 0) {
            zeros++;
        }
        if (bit == 1 && zeros >= 11) {
            return;
        }
        // Without a full EOL, the zeros belong to the next code and are read again.
        bitPos = start;
    }

    /** The changing elements of a one-dimensional row, ended by two entries of the row width. */
    private int[] decode1dRow(int columns) {
        final IntList changes = new IntList();
        int position = 0;
        int color = WHITE;
        while (position < columns) {
            final int run = readRun(color);
            if (run < 0) {
                // An unknown code mid-row keeps the part already decoded. At the row start it ends
                // decoding.
                return position == 0 ? null : changes.finish(columns);
            }
            // A run that overshoots is clamped to the row width.
            position = Math.min(columns, position + run);
            changes.add(position);
            color ^= 1;
        }
        return changes.finish(columns);
    }

    /** The changing elements of a two-dimensional row coded against the reference row. */
    private int[] decode2dRow(int[] reference, int columns) {
        final IntList changes = new IntList();
        // a0 starts at -1, just before the first pixel, so a change of the reference row at column
        // 0 can be b1.
        int a0 = -1;
        int color = WHITE;
        while (a0 < columns) {
            final int code = readCode(MODE_CODES);
            // An unknown code or an extension ends the row. With nothing decoded, it also ends
            // decoding.
            if (code == Integer.MIN_VALUE || code == MODE_EXTENSION) {
                return a0 < 0 ? null : changes.finish(columns);
            }
            final int b1Index = findB1(reference, a0, color);
            final int b1 = b1Index < 0 ? columns : reference[b1Index];
            // b2 is the change after b1. Where there is none, the row end stands in.
            final int b2 = b1Index < 0 || b1Index + 1 >= reference.length ? columns : reference[b1Index + 1];
            if (code == MODE_PASS) {
                // Pass mode records no change and keeps the color; a0 moves below b2.
                a0 = b2;
            } else if (code == MODE_HORIZONTAL) {
                // Horizontal mode codes two runs from a0 (column 0 at the row start): first in the
                // current color, then in the other. The color is unchanged afterwards.
                final int start = Math.max(a0, 0);
                final int run1 = readRun(color);
                final int run2 = readRun(color ^ 1);
                if (run1 < 0 || run2 < 0) {
                    // A faulty run here keeps the changes decoded so far, even at the row start.
                    return changes.finish(columns);
                }
                final int a1 = Math.min(columns, start + run1);
                final int a2 = Math.min(columns, a1 + run2);
                changes.add(a1);
                changes.add(a2);
                a0 = a2;
            } else {
                // Vertical mode puts a1 at b1 plus the offset, clamped to the row, and flips the
                // color.
                final int a1 = Math.max(0, Math.min(columns, b1 + (code - VERTICAL)));
                changes.add(a1);
                a0 = a1;
                color ^= 1;
            }
        }
        return changes.finish(columns);
    }

    /**
     * The index of b1: the first change of the reference row right of a0 to the color opposite
     * to a0's color (changes at even indices turn white to black, at odd ones black to white);
     * -1 when there is none.
     */
    private static int findB1(int[] reference, int a0, int color) {
        // Rows start white, so changes at even indices turn white to black. "> a0" excludes a
        // change at a0 itself.
        for (int i = color == WHITE ? 0 : 1; i < reference.length; i += 2) {
            if (reference[i] > a0) {
                return i;
            }
        }
        return -1;
    }

    /** A run of the given color: makeup codes followed by a terminating code; -1 at an unknown code. */
    private int readRun(int color) {
        int total = 0;
        while (true) {
            final int run = readCode(color == WHITE ? WHITE_CODES : BLACK_CODES);
            if (run == Integer.MIN_VALUE) {
                return -1;
            }
            total += run;
            // Codes under 64 terminate a run; makeup codes add up first. For example, white 200 is
            // makeup 192 followed by terminating 8.
            if (run < 64) {
                return total;
            }
        }
    }

    /** Reads the next code of the table; Integer.MIN_VALUE when no code of up to 13 bits matches. */
    private int readCode(Map<Integer, Integer> table) {
        final long start = bitPos;
        int code = 0;
        // The longest code has 13 bits. Because each table is prefix-free, the first match at any
        // length is the code.
        for (int length = 1; length <= 13; length++) {
            final int bit = readBit();
            if (bit < 0) {
                break;
            }
            code = (code << 1) | bit;
            final Integer value = table.get((length << 16) | code);
            if (value != null) {
                return value;
            }
        }
        // On a failure no bits are consumed.
        bitPos = start;
        return Integer.MIN_VALUE;
    }

    private int readBit() {
        final long byteIndex = bitPos >> 3;
        if (data == null || byteIndex >= data.length) {
            return -1;
        }
        final int shift = (int) (bitPos & 7);
        bitPos++;
        final int b = data[(int) byteIndex] & 0xff;
        // Any fill order other than 2 reads the high bit first.
        return fillOrder == 2 ? (b >> shift) & 1 : (b >> (7 - shift)) & 1;
    }

    /** Sets the black pixels of a row: those from each even-indexed change to the next. */
    private static void fillRow(byte[] out, int offset, int[] changes, int columns) {
        // Each even-indexed change starts a black span that ends at the next change. With columns
        // 8, changes {3} finish as [3, 8, 8] and blacken pixels 3 to 7.
        for (int i = 0; i + 1 < changes.length; i += 2) {
            final int from = Math.min(changes[i], columns);
            final int to = Math.min(changes[i + 1], columns);
            for (int x = from; x < to; x++) {
                // Output pixels are always stored high bit first, whatever the fill order of the
                // input.
                out[offset + (x >> 3)] |= (byte) (0x80 >> (x & 7));
            }
        }
    }

    /** A growing list of positions. */
    private static final class IntList {
        private int[] values = new int[64];
        private int size;

        void add(int value) {
            if (size == values.length) {
                // Capacity doubles, starting at 64.
                final int[] larger = new int[size * 2];
                System.arraycopy(values, 0, larger, 0, size);
                values = larger;
            }
            values[size++] = value;
        }

        /** The positions followed by two entries of the row width, as a reference row. */
        int[] finish(int columns) {
            // The two trailing row-width entries make the lookups of b1 and b2 past the last
            // change land on the row end.
            final int[] result = new int[size + 2];
            System.arraycopy(values, 0, result, 0, size);
            result[size] = columns;
            result[size + 1] = columns;
            return result;
        }
    }
}
