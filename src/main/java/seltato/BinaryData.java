package seltato;

import java.util.Arrays;

/**
 * A byte string as a value: equal, hashed and ordered (unsigned, lexicographically) by its bytes,
 * so it can key maps and sets.
 */
public final class BinaryData implements Comparable<BinaryData>, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] value;

    /** Keeps the given array (null allowed); callers must not change it afterwards. */
    public BinaryData(byte[] value) {
        // The array is not copied, and getBytes returns it as well. Changing it afterwards alters
        // equals and hashCode while the value sits in a map or set.
        this.value = value;
    }

    public byte[] getBytes() {
        return value;
    }

    public byte[] getValue() {
        return value;
    }

    /** Number of bytes, 0 for null. */
    public int length() {
        return (null == value) ? 0 : value.length;
    }

    @Override
    public boolean equals(Object o) {
        // Two values holding null arrays are equal.
        return (o instanceof BinaryData) && Arrays.equals(value, ((BinaryData) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    /** Null bytes sort first, then unsigned lexicographic order. */
    @Override
    public int compareTo(BinaryData o) {
        // Bytes compare unsigned, so {0x01} comes before {(byte) 0xFF}. A prefix comes before the
        // longer array. A null argument throws.
        return Arrays.compareUnsigned(value, o.value);
    }

    @Override
    public String toString() {
        return HexUtil.toHex(value);
    }
}
