package seltato;

/**
 * Holds the random number generator of a context (TLS sessions, key generation) and hands out
 * random bytes from it.
 */
public class RandomContext {

    private final BlumBlumShubRandom random;

    public RandomContext(BlumBlumShubRandom random) {
        this.random = random;
    }

    /**
     * @return The random number generator, null if the context has none.
     */
    public BlumBlumShubRandom getRandom() {
        return random;
    }

    /**
     * @return length random bytes, from the context's generator or else from the shared secure one.
     */
    public byte[] generateBytes(int length) {
        // Without a generator of its own, the context draws from the shared SecureRandom of
        // RandomBytes.
        if (random != null) {
            return random.generateBytes(length);
        }
        return RandomBytes.generate(length);
    }

    /**
     * Fills the array with random bytes.
     */
    public void nextBytes(byte[] bytes) {
        // Copying bytes.length bytes relies on generateBytes returning at least that many. An
        // empty array is left as it is.
        byte[] r = generateBytes(bytes.length);
        System.arraycopy(r, 0, bytes, 0, bytes.length);
    }
}
