/*
 * Wraps an AES key as a single-block cipher: each call turns exactly one 16-byte block into one
 * 16-byte block, and chaining or padding is left to the caller. The key is checked and copied when
 * it is set. processBlock follows the direction chosen by the last init call; a new instance
 * decrypts, because encrypting starts false.
 */
package seltato;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES key (16, 24 or 32 bytes) as a block cipher of 16-byte blocks. It decrypts by default;
 * {@link #initForEncrypt(byte[])} and {@link #initForDecrypt(byte[])} set key and direction anew.
 */
public class AesKey implements BlockCipher {

    public static final int BLOCK_SIZE = 16;

    private SecretKeySpec key;
    private boolean encrypting;

    public AesKey(byte[] key) {
        setKey(key);
    }

    private void setKey(byte[] keyBytes) {
        if (keyBytes == null || (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)) {
            throw new IllegalArgumentException("An AES key has 16, 24 or 32 bytes, not " + (keyBytes == null ? 0 : keyBytes.length) + ".");
        }
        // The array is cloned, so a later change to the caller's array does not alter the key in
        // use.
        this.key = new SecretKeySpec(keyBytes.clone(), "AES");
    }

    public void initForEncrypt(byte[] keyBytes) {
        setKey(keyBytes);
        encrypting = true;
    }

    public void initForDecrypt(byte[] keyBytes) {
        setKey(keyBytes);
        encrypting = false;
    }

    @Override
    public byte[] getKey() {
        return key.getEncoded();
    }

    /** The key length in bytes. */
    public int getKeySize() {
        // The length is read from the encoded key, so it is 16, 24 or 32, as setKey enforces.
        return key.getEncoded().length;
    }

    @Override
    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] processBlock(byte[] block) {
        // When neither init method has been called, encrypting is still false, so this decrypts.
        return encrypting ? encryptBlock(block) : decryptBlock(block);
    }

    @Override
    public byte[] encryptBlock(byte[] block) {
        return transform(Cipher.ENCRYPT_MODE, block);
    }

    @Override
    public byte[] decryptBlock(byte[] block) {
        return transform(Cipher.DECRYPT_MODE, block);
    }

    private byte[] transform(int mode, byte[] block) {
        if (block == null || block.length != BLOCK_SIZE) {
            throw new IllegalArgumentException("An AES block has 16 bytes, not " + (block == null ? 0 : block.length) + ".");
        }
        try {
            // A new Cipher is made on every call, so calls share no state; without padding, 16
            // bytes in always give 16 bytes out.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, key);
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            // The checked exception is turned into an unchecked one so that the block methods need
            // no throws clause.
            throw new IllegalStateException("AES is not available: " + e.getMessage(), e);
        }
    }
}
