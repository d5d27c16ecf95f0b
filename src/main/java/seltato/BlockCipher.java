package seltato;

/**
 * A block cipher with its key (AES, Triple DES, RC2): it transforms one block at a time; chaining
 * and padding are done by the streams that use it. {@link #processBlock(byte[])} works in the
 * direction the cipher was set up for; {@link #encryptBlock(byte[])} and
 * {@link #decryptBlock(byte[])} name the direction.
 */
public interface BlockCipher {

    /** The block size in bytes. */
    int getBlockSize();

    /** Transforms one block in the direction the cipher was set up for. */
    byte[] processBlock(byte[] block);

    /** Encrypts one block; by default as {@link #processBlock(byte[])}. */
    default byte[] encryptBlock(byte[] block) {
        // Both directions default to processBlock. A cipher set up for one direction does that
        // same direction for both methods unless it overrides them.
        return processBlock(block);
    }

    /** Decrypts one block; by default as {@link #processBlock(byte[])}. */
    default byte[] decryptBlock(byte[] block) {
        return processBlock(block);
    }

    /** The key bytes. */
    byte[] getKey();

    /**
     * The starting value of a chain taken from the given bytes: their first block, padded with
     * zeros when they are shorter.
     */
    default byte[] deriveKey(byte[] data) {
        // The bytes are padded or cut to one block. With a block size of 16, 5 bytes give those 5
        // followed by 11 zeros, and 20 bytes give the first 16. Null throws.
        return java.util.Arrays.copyOf(data, getBlockSize());
    }
}
