package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for byte arrays (big-endian numbers, fixed lengths, copying, comparing) and a few for
 * other arrays.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Whether the array is null or has no elements. */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * The suffix a sign unit without a signing device gives a job in place of a signature: the
     * digest, with the job's algorithm, over the content hash, the algorithm name, the LTV flag,
     * the PIN, the request id and rank (UTF-8 text, an empty text for null) and whether the unit has
     * key material of its own.
     */
    public static byte[] createSuffix(byte[] contentHash, Digest algorithm, boolean ltv, String pin, Integer requestId,
            Integer requestRank, AuthContext2 unitInfo) {
        // Each call gets its own digest instance, so nothing carries over from an earlier call.
        Digest digest = algorithm.newInstance();
        if (contentHash != null) {
            digest.update(contentHash);
        }
        // The field order is part of the result, so reordering changes every suffix. Only whether
        // unitInfo is present goes in, never its content.
        for (Object value : new Object[] { algorithm.getAlgorithmName(), ltv, pin, requestId, requestRank, unitInfo != null }) {
            digest.update((value == null ? "" : value.toString()).getBytes(StandardCharsets.UTF_8));
            // The zero byte after each field fixes the field boundaries, so "ab" then "c" digests
            // differently from "a" then "bc". A null field and an empty text give the same bytes.
            digest.update(new byte[] { 0 });
        }
        return digest.digest();
    }

    /**
     * Drops what the revisions cached from their signed data; the signature document calls it on
     * the revisions it has just read.
     */
    public static void clear(Revision[] revisions) {
        if (revisions != null) {
            for (Revision revision : revisions) {
                if (revision != null) {
                    revision.clearCache();
                }
            }
        }
    }

    /** Copy of the array, null for null. */
    public static byte[] copyBytes(byte[] data) {
        return (null == data) ? null : data.clone();
    }

    public static String[] copyStrings(String[] data) {
        return (null == data) ? null : data.clone();
    }

    /** Deep copy: the outer array and every inner one. */
    public static byte[][] copyByteArrays(byte[][] data) {
        if (null == data) {
            return null;
        }
        byte[][] copy = new byte[data.length][];
        for (int i = 0; i < data.length; i++) {
            copy[i] = copyBytes(data[i]);
        }
        return copy;
    }

    /**
     * A big-endian unsigned number brought to exactly length bytes: leading zero bytes are
     * dropped, or zero bytes are put in front.
     *
     * @throws IOException if the number does not fit in length bytes
     */
    public static byte[] toFixedLength(byte[] number, int length) throws IOException {
        return toFixedLength(number, length, true);
    }

    /**
     * Brings data to exactly length bytes.
     *
     * @param number true: data is a big-endian unsigned number (see {@link #toFixedLength(byte[], int)});
     *        false: data is a byte string of which the first length bytes are kept
     * @throws IOException if the number does not fit, or the byte string is shorter than length
     */
    public static byte[] toFixedLength(byte[] data, int length, boolean number) throws IOException {
        if (data.length == length) {
            // Equal length still returns a copy, never the input array.
            return data.clone();
        }
        if (!number) {
            if (data.length < length) {
                throw new IOException("Cannot bring " + data.length + " bytes to " + length + " bytes");
            }
            return Arrays.copyOf(data, length);
        }
        byte[] out = new byte[length];
        if (data.length < length) {
            // The value is kept and zeros are put in front, e.g. {0x01, 0x02} to 4 bytes gives {0,
            // 0, 0x01, 0x02}.
            System.arraycopy(data, 0, out, length - data.length, data.length);
            return out;
        }
        // The extra leading bytes must all be zero. {0, 0, 0x01, 0x02} to 2 bytes gives {0x01,
        // 0x02}, while {0, 0x01, 0x02} to 1 byte throws.
        int extra = data.length - length;
        for (int i = 0; i < extra; i++) {
            if (0 != data[i]) {
                throw new IOException("The number of " + data.length + " bytes does not fit in " + length + " bytes");
            }
        }
        System.arraycopy(data, extra, out, 0, length);
        return out;
    }

    /** Zero bytes put in front up to length; a longer array is returned unchanged. */
    public static byte[] leftPad(byte[] data, int length) {
        // At equal or greater length, the input array itself is returned, not a copy.
        if (data.length >= length) {
            return data;
        }
        byte[] out = new byte[length];
        System.arraycopy(data, 0, out, length - data.length, data.length);
        return out;
    }

    /** At most the first maxLength bytes. */
    public static byte[] truncate(byte[] data, int maxLength) {
        // An array that already fits is returned itself, not copied.
        return (data.length <= maxLength) ? data : Arrays.copyOf(data, maxLength);
    }

    /** The first count bytes. */
    public static byte[] firstBytes(byte[] data, int count) {
        // A count beyond the length pads with zero bytes; a negative count throws.
        return Arrays.copyOfRange(data, 0, count);
    }

    /** Unsigned 16-bit big-endian number at offset. */
    public static int readUint16(byte[] data, int offset) {
        // Masking with 0xFF stops sign extension; otherwise byte 0x80 would add -128 instead of
        // 128.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /** Unsigned 32-bit big-endian number at offset. */
    public static long readUint32(byte[] data, int offset) {
        // Widening to long keeps the top bit as value: bytes FF FF FF FF give 4294967295, not -1.
        return readInt(data, offset) & 0xFFFFFFFFL;
    }

    /** Signed 32-bit big-endian number at offset. */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /** The bytes as one big-endian number, at most 4 bytes. */
    public static int toInt(byte[] data) {
        // Up to 8 bytes are accepted. The cast keeps only the low 32 bits, so {0xFF, 0xFF, 0xFF,
        // 0xFF} gives -1.
        return (int) toLong(data);
    }

    /** The bytes as one unsigned big-endian number, at most 8 bytes. */
    public static long toLong(byte[] data) {
        // An empty array gives 0.
        if (data.length > 8) {
            throw new IllegalArgumentException("More than 8 bytes for a long: " + data.length);
        }
        long value = 0;
        for (byte b : data) {
            // Eight bytes with the top bit set give a negative long.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** 4 bytes, big-endian. */
    public static byte[] intToBytes(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /** 8 bytes, big-endian. */
    public static byte[] longToBytes(long value) {
        byte[] out = new byte[8];
        for (int i = 7; i >= 0; i--) {
            out[i] = (byte) value;
            value >>>= 8;
        }
        return out;
    }

    /** The bytes in reverse order, as a new array. */
    public static byte[] swapByteOrder(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = data[data.length - 1 - i];
        }
        return out;
    }

    /** Byte-wise XOR of two arrays of the same length. */
    public static byte[] xor(byte[] a, byte[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("XOR of arrays of different lengths " + a.length + " and " + b.length);
        }
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    /** The address with all bits after the first prefixLength bits set to zero. */
    public static byte[] mask(byte[] address, int prefixLength) {
        byte[] out = new byte[address.length];
        for (int i = 0; i < address.length; i++) {
            // bits is how many of this byte's bits the prefix still covers. With prefixLength 12,
            // byte 0 is kept, byte 1 is ANDed with 0xF0 and the later bytes stay zero.
            int bits = prefixLength - 8 * i;
            if (bits >= 8) {
                out[i] = address[i];
            } else if (bits > 0) {
                out[i] = (byte) (address[i] & (0xFF << (8 - bits)));
            }
        }
        return out;
    }

    /** True if pattern occurs in data at offset. */
    public static boolean matchesAt(byte[] data, int offset, byte[] pattern) {
        // The length test is written as a subtraction so that offset + pattern.length cannot
        // overflow. An offset past the end fails here.
        if (0 > offset || data.length - offset < pattern.length) {
            return false;
        }
        return Arrays.equals(data, offset, offset + pattern.length, pattern, 0, pattern.length);
    }

    public static boolean startsWith(byte[] data, byte[] prefix) {
        return matchesAt(data, 0, prefix);
    }

    /**
     * Lexicographic comparison.
     *
     * @param signed true compares the bytes as signed, false as unsigned values
     */
    public static int compare(byte[] a, byte[] b, boolean signed) {
        // Signed comparison sorts 0x80 (-128) before 0x01; unsigned comparison sorts it after.
        return signed ? Arrays.compare(a, b) : Arrays.compareUnsigned(a, b);
    }

    /** Equality in a time that does not depend on where the arrays differ (for secrets). */
    public static boolean isEqual(byte[] a, byte[] b) {
        // Two nulls are equal; a null and an array are not.
        if (null == a || null == b) {
            return a == b;
        }
        return MessageDigest.isEqual(a, b);
    }

    public static boolean areEqual(byte[] a, byte[] b) {
        return isEqual(a, b);
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static byte[] concatenate(byte[] a, byte[] b) {
        return concat(a, b);
    }

    public static String[] concat(String[] a, String[] b) {
        String[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** The array with the further strings appended. */
    public static String[] concatArrays(String[] a, String... more) {
        return concat(a, more);
    }

    /** data with every occurrence of from replaced by to. */
    public static byte[] replace(byte[] data, byte[] from, byte[] to) {
        // An empty pattern matches at every offset without advancing i, so the loop below would
        // never end.
        if (0 == from.length) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        int i = 0;
        while (i < data.length) {
            if (matchesAt(data, i, from)) {
                out.write(to, 0, to.length);
                // Matches do not overlap and are found left to right: "aa" in "aaa" is replaced
                // once.
                i += from.length;
            } else {
                out.write(data[i++]);
            }
        }
        return out.toByteArray();
    }

    /** Length, 0 for null. */
    public static int lengthOf(byte[] data) {
        return (null == data) ? 0 : data.length;
    }

    /** Length, 0 for null. */
    public static int lengthOf(Object[] data) {
        return (null == data) ? 0 : data.length;
    }

    public static boolean isNullOrEmpty(Object[] data) {
        return null == data || 0 == data.length;
    }

    /** Number of non-null elements, 0 for null. */
    public static int count(Object[] data) {
        int n = 0;
        if (null != data) {
            for (Object o : data) {
                if (null != o) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The values as a set in their order, empty for null. */
    public static Set<Integer> toIntSet(int[] values) {
        // Duplicates are dropped and the first occurrence keeps its place.
        Set<Integer> set = new LinkedHashSet<>();
        if (null != values) {
            for (int v : values) {
                set.add(v);
            }
        }
        return set;
    }

    public static int maxOf(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }
}
