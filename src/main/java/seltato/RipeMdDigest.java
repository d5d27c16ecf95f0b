/*
 * RIPEMD-160 hashing offered as a Digest whose createEngine hands out a private MessageDigest
 * engine. The engine gathers input bytes into a 64-byte block and folds each full block into five
 * 32-bit chaining words. On digest it pads the message, appends its bit length, writes the 20-byte
 * result and resets itself for the next message.
 */
package seltato;

import java.security.MessageDigest;

/**
 * RIPEMD-160 (ISO/IEC 10118-3). The JDK has no engine for it, so it is computed here.
 */
public class RipeMdDigest extends Digest {

    public RipeMdDigest() {
        super("RIPEMD160", "1.3.36.3.2.1", "1.3.36.3.3.1.2", null,
                "http://www.w3.org/2001/04/xmlenc#ripemd160", null);
    }

    @Override
    protected MessageDigest createEngine() {
        // Each call gets a new engine with its own state, so callers never share a running hash.
        return new Engine();
    }

    /** The RIPEMD-160 compression function over 64-byte blocks, little-endian words. */
    private static final class Engine extends MessageDigest implements Cloneable {

        /**
         * R and RR choose which of the 16 message words each of the 80 steps reads, for the left
         * and the right line; each row of 16 is one round.
         */
        private static final int[] R = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
            7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14, 11, 8,
            3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12,
            1, 9, 11, 10, 0, 8, 12, 4, 13, 3, 7, 15, 14, 5, 6, 2,
            4, 0, 5, 9, 7, 12, 2, 10, 14, 1, 3, 8, 11, 6, 15, 13 };

        private static final int[] RR = {
            5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3, 12,
            6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4, 9, 1, 2,
            15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13,
            8, 6, 4, 1, 3, 11, 15, 0, 5, 12, 2, 13, 9, 7, 10, 14,
            12, 15, 10, 4, 1, 5, 8, 7, 6, 2, 13, 14, 0, 3, 9, 11 };

        /**
         * S and SR hold the left and right rotation amount for each of the 80 steps.
         */
        private static final int[] S = {
            11, 14, 15, 12, 5, 8, 7, 9, 11, 13, 14, 15, 6, 7, 9, 8,
            7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11, 7, 13, 12,
            11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5,
            11, 12, 14, 15, 14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12,
            9, 15, 5, 11, 6, 8, 13, 12, 5, 12, 13, 14, 11, 8, 5, 6 };

        private static final int[] SR = {
            8, 9, 9, 11, 13, 15, 15, 5, 7, 7, 8, 11, 14, 14, 12, 6,
            9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6, 15, 13, 11,
            9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5,
            15, 5, 8, 11, 14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8,
            8, 5, 12, 9, 12, 5, 14, 6, 8, 13, 6, 5, 15, 13, 11, 11 };

        /**
         * K and KR hold one additive constant per 16-step round, chosen by j >> 4 in compress.
         */
        private static final int[] K = { 0x00000000, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC, 0xA953FD4E };

        private static final int[] KR = { 0x50A28BE6, 0x5C4DD124, 0x6D703EF3, 0x7A6D76E9, 0x00000000 };

        private int[] h = new int[5];

        private byte[] block = new byte[64];

        private int blockLen;

        /**
         * Counts every byte passed to engineUpdate since the last reset, including padding, so
         * engineDigest reads it before padding starts.
         */
        private long count;

        Engine() {
            super("RIPEMD160");
            // Sets the starting chaining words; without this call the first digest would start
            // from zeros.
            engineReset();
        }

        @Override
        protected int engineGetDigestLength() {
            return 20;
        }

        @Override
        protected void engineReset() {
            h[0] = 0x67452301;
            h[1] = 0xEFCDAB89;
            h[2] = 0x98BADCFE;
            h[3] = 0x10325476;
            h[4] = 0xC3D2E1F0;
            blockLen = 0;
            count = 0;
        }

        @Override
        protected void engineUpdate(byte input) {
            block[blockLen++] = input;
            count++;
            if (64 == blockLen) {
                // compress sets blockLen back to 0, so the next byte starts a new block.
                compress();
            }
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            for (int i = 0; i < len; i++) {
                engineUpdate(input[offset + i]);
            }
        }

        @Override
        protected byte[] engineDigest() {
            // Example: 3 input bytes give bits = 24; 0x80 brings blockLen to 4, zeros fill it to
            // 56, and the 8 length bytes fill the block to 64 and compress it.
            long bits = count << 3;
            engineUpdate((byte) 0x80);
            // When 0x80 lands past byte 56, for example after 60 bytes, the zeros fill the block
            // to 64, compress it, and go on to 56 in a fresh block.
            while (56 != blockLen) {
                engineUpdate((byte) 0);
            }
            for (int i = 0; i < 8; i++) {
                engineUpdate((byte) (bits >>> (8 * i)));
            }
            byte[] out = new byte[20];
            for (int i = 0; i < 20; i++) {
                // i >> 2 picks the word and 8 * (i & 3) its byte, low byte first.
                out[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
            }
            // Resetting after output lets the same engine hash another message.
            engineReset();
            return out;
        }

        private static int f(int j, int x, int y, int z) {
            // j >> 4 picks one function per round; the right line passes 79 - j, so it uses the
            // five functions in reverse order.
            switch (j >> 4) {
                case 0:
                    return x ^ y ^ z;
                case 1:
                    return (x & y) | (~x & z);
                case 2:
                    return (x | ~y) ^ z;
                case 3:
                    return (x & z) | (y & ~z);
                default:
                    return x ^ (y | ~z);
            }
        }

        private void compress() {
            int[] x = new int[16];
            for (int i = 0; i < 16; i++) {
                x[i] = (block[4 * i] & 0xFF) | ((block[4 * i + 1] & 0xFF) << 8)
                        | ((block[4 * i + 2] & 0xFF) << 16) | ((block[4 * i + 3] & 0xFF) << 24);
            }
            int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
            // The left and right lines start from the same chaining value and run independently.
            int ar = a, br = b, cr = c, dr = d, er = e;
            for (int j = 0; j < 80; j++) {
                int t = Integer.rotateLeft(a + f(j, b, c, d) + x[R[j]] + K[j >> 4], S[j]) + e;
                a = e;
                e = d;
                d = Integer.rotateLeft(c, 10);
                c = b;
                b = t;
                t = Integer.rotateLeft(ar + f(79 - j, br, cr, dr) + x[RR[j]] + KR[j >> 4], SR[j]) + er;
                ar = er;
                er = dr;
                dr = Integer.rotateLeft(cr, 10);
                cr = br;
                br = t;
            }
            // t keeps the new h[0] aside because the old h[0] is still needed to compute h[4].
            int t = h[1] + c + dr;
            h[1] = h[2] + d + er;
            h[2] = h[3] + e + ar;
            h[3] = h[4] + a + br;
            h[4] = h[0] + b + cr;
            h[0] = t;
            blockLen = 0;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            Engine copy = (Engine) super.clone();
            // Copying the arrays keeps the clone and the original from changing each other's
            // state, so a digest of the input so far can be taken from the copy.
            copy.h = h.clone();
            copy.block = block.clone();
            return copy;
        }
    }
}
