package seltato;

import java.security.SecureRandom;

/**
 * Random bytes from a shared SecureRandom, for tickets, OTPs, salts and identifiers.
 */
public final class RandomBytes {

    /**
     * SecureRandom is thread-safe, so one instance serves every caller.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomBytes() {
    }

    /** length fresh random bytes. */
    public static byte[] generate(int length) {
        // A length of 0 gives an empty array, and a negative length throws
        // NegativeArraySizeException.
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * This method and the three below all give the same result as generate.
     */
    public static byte[] nextBytes(int length) {
        return generate(length);
    }

    public static byte[] generateBytes(int length) {
        return generate(length);
    }

    public static byte[] generateRandomBytes(int length) {
        return generate(length);
    }

    public static byte[] randomBytes(int length) {
        return generate(length);
    }
}
