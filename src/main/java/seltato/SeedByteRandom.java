package seltato;

import java.util.Random;

// Returns the bytes of a fixed seed, reusing it cyclically.
public class SeedByteRandom extends Random {

    private byte[] seed;
    private int seedPos;
    private boolean debug;

    /**
     * The array is kept as passed, not copied; an empty seed makes next throw.
     */
    public SeedByteRandom(byte[] seed) {
        this.seed = seed;
    }

    // |bits| must be a multiple of 8.
    @Override
    protected synchronized int next(int bits) {
        // Get |bits| number of bits.

        if ((bits % 8) != 0) {
            throw new IllegalArgumentException("bits = " + bits);
        }

        int size = bits / 8;
        int result = 0;
        int shift = 0;
        while (size > 0) {
            // Past the end it restarts at 0, so output repeats every seed.length bytes.
            if (seedPos == seed.length) {
                if (debug) {
                    System.out.println("Random seed should be longer.");
                }
                seedPos = 0;
            }
            result |= ((seed[seedPos] & 0xff) << 8 * shift);
            seedPos++;
            shift++;
            size--;
        }
        return result;
    }

}
