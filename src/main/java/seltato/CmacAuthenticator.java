/*
 * Computes a CMAC over input collected in a buffer. The constructor derives the subkeys k1 and k2
 * from the encryption of an all-zero block. computeMac pads the buffer, chains every block but the
 * last from a zero state, mixes the last block with k1 or k2, encrypts once more and cuts the
 * result. The buffer is emptied after each MAC, so one instance serves successive MACs.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The CMAC of a block cipher (NIST SP 800-38B), as secure messaging with AES keys uses it (BSI
 * TR-03110): the MAC key is the cipher's key.
 */
public class CmacAuthenticator implements SecureMac {

    private final BlockCipher cipher;
    private final int blockSize;
    private final byte[] k1;
    private final byte[] k2;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();

    public CmacAuthenticator(BlockCipher cipher) throws CryptoException {
        if (cipher == null) {
            throw new CryptoException("No key for the CMAC.");
        }
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        if (blockSize != 16 && blockSize != 8) {
            throw new CryptoException("CMAC needs a block size of 8 or 16 bytes, not " + blockSize + ".");
        }
        // L is the encryption of the zero block; k1 is L shifted, and k2 is k1 shifted in the same
        // way.
        byte[] l = cipher.encryptBlock(new byte[blockSize]);
        this.k1 = shiftAndXor(l);
        this.k2 = shiftAndXor(k1);
    }

    /** The subkey derivation: shift left by one bit, XOR the constant when the top bit was set. */
    private byte[] shiftAndXor(byte[] in) {
        byte[] out = new byte[in.length];
        int carry = 0;
        for (int i = in.length - 1; i >= 0; i--) {
            int b = in[i] & 0xFF;
            // Walking from the last byte, each byte takes the top bit of the byte to its right as
            // its low bit.
            out[i] = (byte) ((b << 1) | carry);
            carry = (b >> 7) & 1;
        }
        if ((in[0] & 0x80) != 0) {
            // 0x87 is the constant for 128-bit blocks and 0x1B for 64-bit blocks.
            out[in.length - 1] ^= (byte) (blockSize == 16 ? 0x87 : 0x1B);
        }
        return out;
    }

    @Override
    public void update(byte[] data) {
        input.write(data, 0, data.length);
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        input.write(data, offset, length);
    }

    @Override
    public void updateByte(int b) {
        input.write(b);
    }

    @Override
    public void padBlock() {
        input.write(0x80);
        while (input.size() % blockSize != 0) {
            input.write(0x00);
        }
    }

    @Override
    public byte[] computeMac(int length) throws CryptoException {
        // padBlock always appends 0x80 and fills to a block boundary, so the data below is a whole
        // number of blocks and the k1 branch is taken: 20 bytes with 16-byte blocks become 32.
        padBlock();
        byte[] mac = computeMac(input.toByteArray(), length);
        // The buffer is emptied only once the MAC was computed.
        input.reset();
        return mac;
    }

    /**
     * The CMAC of the given data (without further padding of its own), cut to {@code length}
     * bytes.
     */
    public byte[] computeMac(byte[] data, int length) throws CryptoException {
        if (length < 1 || length > blockSize) {
            throw new CryptoException("A CMAC has 1 to " + blockSize + " bytes, not " + length + ".");
        }
        // Empty data counts as one incomplete block, so the last block is 0x80 and zeros, XORed
        // with k2.
        int blocks = data.length == 0 ? 1 : (data.length + blockSize - 1) / blockSize;
        boolean complete = data.length != 0 && data.length % blockSize == 0;
        byte[] last = new byte[blockSize];
        // For 20 bytes and 16-byte blocks: blocks 2, complete false, lastStart 16, rest 4, and
        // 0x80 goes to last[4].
        int lastStart = (blocks - 1) * blockSize;
        if (complete) {
            for (int i = 0; i < blockSize; i++) {
                last[i] = (byte) (data[lastStart + i] ^ k1[i]);
            }
        } else {
            int rest = data.length - lastStart;
            System.arraycopy(data, lastStart, last, 0, rest);
            last[rest] = (byte) 0x80;
            for (int i = 0; i < blockSize; i++) {
                last[i] ^= k2[i];
            }
        }
        byte[] state = new byte[blockSize];
        // Starting from the zero state, each block but the last is XORed in and encrypted, as in
        // CBC.
        for (int b = 0; b < blocks - 1; b++) {
            for (int i = 0; i < blockSize; i++) {
                state[i] ^= data[b * blockSize + i];
            }
            state = cipher.encryptBlock(state);
        }
        for (int i = 0; i < blockSize; i++) {
            state[i] ^= last[i];
        }
        state = cipher.encryptBlock(state);
        // Cutting keeps the leftmost bytes of the final block.
        return Arrays.copyOf(state, length);
    }
}
