package seltato;

/**
 * A message authentication code of secure messaging with a card: the input is fed in parts, may be
 * padded to the block size in between, and the MAC is computed over all of it.
 */
public interface SecureMac {

    /**
     * Parts are joined in call order, so how the input is split does not change the MAC.
     */
    void update(byte[] data);

    void update(byte[] data, int offset, int length);

    void updateByte(int b);

    /** Pads the input so far to a full block (ISO/IEC 9797-1 method 2: 80 00 ...). */
    void padBlock();

    /**
     * Pads the input, computes the MAC over it and returns its first {@code length} bytes; the
     * input is cleared for the next MAC.
     */
    byte[] computeMac(int length) throws CryptoException;
}
