package seltato;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

/**
 * Pseudorandom source that cubes its state modulo n = pq each round and hands out the low 341 bits
 * as output bytes.
 */
public class BlumBlumShubRandom extends Random {

    static final BigInteger ONE = BigInteger.valueOf(1);
    static final BigInteger TWO = BigInteger.valueOf(2);
    static final BigInteger THREE = BigInteger.valueOf(3);

    private BigInteger state;
    private BigInteger modulus;
    private byte[] buffer = new byte[42];  //buffered random bytes
    private int bufferPos = 42;  //bufferPos==42 indicates that need to refill

    // For debugging.
    private boolean debug;

    public BlumBlumShubRandom(Random initialSeed) throws StatusException {
        //generate initial x_0 of 683 bits

        byte[] seed = new byte[86];  //683 bits fit in 86 bytes
        try {
            //now generate x_0, the initial input to the generator:
            //loop until produce x_0 with 683 bits
            BigInteger p = new BigInteger(512, 100, initialSeed);
            BigInteger q = new BigInteger(512, 100, initialSeed);

            if (debug) {
                BigInteger diff = p.subtract(q);
                int diffLen = diff.bitLength();
                System.out.println("diff bit length = " + diffLen);
            }

            //n = pq
            this.modulus = p.multiply(q);

            // 86 bytes hold 688 bits; with bit 2 of the top byte set and only its low 3 bits kept,
            // the value has exactly 8*85+3 = 683 bits.
            while (true) {
                initialSeed.nextBytes(seed);

                // bit 2 of the top byte must be set so the value has exactly 683 bits
                if ((seed[0] & 4) != 0) {
                    break;
                }

            }

        } catch (ThreadDeath t) {
            throw t;
        } catch (Error e) {
            String msg = e.getMessage();
            StatusException se = new StatusException(msg, e);
            throw se;
        }

        //keep only the bottom 3 bits of the top byte
        seed[0] = (byte) (seed[0] & 0x07); // 7 == 00000111

        this.state = new BigInteger(1, seed);
        if (state.bitLength() != 683) {
            throw new IllegalArgumentException();
        }

    } //c'tor

    //Preventing direct construction
    protected BlumBlumShubRandom() {
    }

    static private BigInteger MASK_341;

    static {
        // 42 bytes of 0xff (336 bits) plus 0x1F (5 bits) give exactly 341 one-bits.
        byte[] x = new byte[43];
        for (int i = 1; i < 43; i++) {
            x[i] = (byte) 0xff;
        }
        x[0] = 0x1F; //31
        MASK_341 = new BigInteger(1, x);
        if (MASK_341.bitLength() != 341) {
            throw new IllegalArgumentException();
        }
    } //static

    //Generates the next pseudorandom number.

    // |bits| is the number of random bits to produce, in the range 1-32
    @Override
    protected synchronized int next(int bits) {
        // Bytes are taken from the buffer, least significant first.

        // block size
        int size = (bits + 7) / 8;
        int result = 0;
        int shift = 0;
        while (size > 0) {
            if (bufferPos == 42) {

                // The buffer is depleted: compute y = x^3 mod n;
                // the bits above the lowest 341 become the new state,
                // the lowest 341 bits refill the buffer.
                BigInteger xcubedModpq = state.modPow(THREE, modulus);
                // The bits above the lowest 341 become the next state.
                this.state = xcubedModpq.shiftRight(341);

                if (debug) {
                    System.out.println("x len = " + state.bitLength());
                }

                // Refill the buffer.
                BigInteger z = xcubedModpq.and(MASK_341);
                if (debug) {
                    System.out.println("z len = " + z.bitLength());
                }

                byte[] bz = z.toByteArray();                 // big-endian
                // The 42-byte buffer holds 336 bits; the low bytes of bz are right-aligned
                // and leading bytes zeroed, so a 43-byte bz loses its top 5 bits.
                int n = Math.min(bz.length, buffer.length);
                Arrays.fill(buffer, 0, buffer.length - n, (byte) 0);
                System.arraycopy(bz, bz.length - n, buffer, buffer.length - n, n);
                bufferPos = 0;
            }
            // Bytes fill the result least significant first.
            result |= ((buffer[bufferPos] & 0xff) << 8 * shift);
            bufferPos++;
            shift++;
            size--;
        }
        // E.g. bits=12 reads 2 bytes (16 bits), then shifts right by 4 to keep 12.
        if (bits % 8 != 0) {
            // discard superfluous lower order bits
            int mask = 8 - (bits % 8);
            return (result >>> mask);
        } else {
            return result;
        }
    } //synchronized next

    public byte[] generateBytes(int length) {
        byte[] b = new byte[length];
        nextBytes(b);
        return b;
    } //generateBytes

    /** The given number of random bytes, as {@link #generateBytes(int)}. */
    public byte[] nextBytes(int length) {
        return generateBytes(length);
    }

} //class
