package seltato;

/**
 * Hexadecimal notation of bytes: upper-case digits, two per byte; parsing accepts either case and
 * refuses odd lengths and non-hex characters.
 */
public final class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /** Hex of the bytes, null for null. */
    public static String toHex(byte[] data) {
        return (null == data) ? null : toHex(data, 0, data.length, true);
    }

    /** Hex of one byte, two digits. */
    public static String toHex(byte b) {
        // The mask drops the sign extension of the shift: for (byte) 0xAB, b >> 4 is -6, and -6 &
        // 0xF is 0xA, giving "AB".
        return new String(new char[] { DIGITS[(b >> 4) & 0xF], DIGITS[b & 0xF] });
    }

    public static String toHex(byte[] data, int offset, int length) {
        return toHex(data, offset, length, true);
    }

    /**
     * Hex of length bytes from offset.
     *
     * @param bigEndian false writes the bytes in reverse order (little endian fields such as the
     *        first three groups of a GUID)
     */
    public static String toHex(byte[] data, int offset, int length, boolean bigEndian) {
        StringBuilder sb = new StringBuilder(2 * length);
        for (int i = 0; i < length; i++) {
            // Little endian reads the range from its end: bytes 01 02 03 04 with bigEndian false
            // give "04030201".
            byte b = data[offset + (bigEndian ? i : length - 1 - i)];
            sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    public static String encode(byte[] data) {
        return toHex(data);
    }

    /** Hex with the separator between the bytes, e.g. "0A 1B 2C"; null for null. */
    public static String toHexString(byte[] data, char separator) {
        if (null == data) {
            return null;
        }
        StringBuilder sb = new StringBuilder(3 * data.length);
        for (int i = 0; i < data.length; i++) {
            // The separator goes only between bytes: {0x0A, 0x1B} with ' ' gives "0A 1B"; an empty
            // array gives "".
            if (0 < i) {
                sb.append(separator);
            }
            sb.append(DIGITS[(data[i] >> 4) & 0xF]).append(DIGITS[data[i] & 0xF]);
        }
        return sb.toString();
    }

    public static String encodeSeparated(byte[] data, char separator) {
        return toHexString(data, separator);
    }

    /** Hex with blanks between the bytes, for messages. */
    public static String formatHex(byte[] data) {
        return toHexString(data, ' ');
    }

    /**
     * Bytes of a hex string; null for null.
     *
     * @throws IllegalArgumentException on an odd length or a character that is not a hex digit
     */
    public static byte[] fromHex(String hex) {
        return fromHex(hex, true);
    }

    /**
     * Bytes of a hex string.
     *
     * @param bigEndian false returns the bytes in reverse order (see {@link #toHex(byte[], int, int, boolean)})
     * @throws IllegalArgumentException on an odd length or a character that is not a hex digit
     */
    public static byte[] fromHex(String hex, boolean bigEndian) {
        if (null == hex) {
            return null;
        }
        int len = hex.length();
        // The length is checked before any digit, so "ABC" fails as odd; an empty string gives an
        // empty array.
        if (0 != len % 2) {
            throw new IllegalArgumentException("Hex string of odd length " + len);
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = digit(hex.charAt(2 * i));
            int lo = digit(hex.charAt(2 * i + 1));
            if (0 > hi || 0 > lo) {
                // The position is the index of the bad character in the string, e.g. 3 for "0A1G".
                throw new IllegalArgumentException("Not a hex digit at position " + (0 > hi ? 2 * i : 2 * i + 1));
            }
            // "0A1B" gives {0x0A, 0x1B}, or {0x1B, 0x0A} with bigEndian false; "AB" gives (byte)
            // 0xAB, which is -85.
            out[bigEndian ? i : out.length - 1 - i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Value of an ASCII hex digit, -1 for any other character. */
    private static int digit(char c) {
        // Only ASCII digits count; Character.digit would also take other Unicode digits.
        if ('0' <= c && c <= '9') {
            return c - '0';
        }
        if ('a' <= c && c <= 'f') {
            return c - 'a' + 10;
        }
        if ('A' <= c && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    public static byte[] decode(String hex) {
        return fromHex(hex, true);
    }
}
