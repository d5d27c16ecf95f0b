package seltato;

/**
 * Helpers for DES and Triple DES keys.
 */
public final class DesKeyUtil {

    private DesKeyUtil() {
    }

    /**
     * Sets the lowest bit of each key byte so that every byte has an odd number of set bits, as DES
     * keys require. The key is changed in place.
     *
     * @param key the DES or Triple DES key
     */
    public static void adjustParity(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            // Drops the parity bit, then sets it again only if the other seven bits count even.
            // Example: 0x06 becomes 0x07, and 0x03 becomes 0x02.
            int b = key[i] & 0xfe;
            key[i] = (byte) ((Integer.bitCount(b) & 1) == 0 ? b | 1 : b);
        }
    }
}
