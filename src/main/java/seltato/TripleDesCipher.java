package seltato;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (DES-EDE) as a block cipher of 8-byte blocks, with a 24-byte key (three DES keys) or a
 * 16-byte key (two DES keys, the first used again as the third). It decrypts by default;
 * {@link #initForEncrypt(byte[])} and {@link #initForDecrypt(byte[])} set key and direction anew.
 */
public class TripleDesCipher implements BlockCipher {

    public static final int BLOCK_SIZE = 8;

    private SecretKeySpec key;
    private boolean encrypting;

    public TripleDesCipher() {
    }

    /**
     * Sets the key; a 16-byte key is extended to three DES keys.
     *
     * @throws WrongPasswordException when the key has neither 16 nor 24 bytes
     */
    public void setKey(byte[] keyBytes) throws WrongPasswordException {
        if (keyBytes == null || (keyBytes.length != 16 && keyBytes.length != 24)) {
            // A null key is reported as a key of 0 bytes.
            throw new WrongPasswordException("A triple DES key has 16 or 24 bytes, not " + (keyBytes == null ? 0 : keyBytes.length) + ".");
        }
        // A 16-byte key K1 K2 becomes K1 K2 K1: bytes 0 to 7 are copied again to positions 16 to
        // 23.
        byte[] full = new byte[24];
        System.arraycopy(keyBytes, 0, full, 0, keyBytes.length);
        if (keyBytes.length == 16) {
            System.arraycopy(keyBytes, 0, full, 16, 8);
        }
        this.key = new SecretKeySpec(full, "DESede");
    }

    /**
     * The init methods throw no checked exception. A wrong key length becomes an
     * IllegalArgumentException with the same message.
     */
    private void setKeyChecked(byte[] keyBytes) {
        try {
            setKey(keyBytes);
        } catch (WrongPasswordException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void initForEncrypt(byte[] keyBytes) {
        setKeyChecked(keyBytes);
        encrypting = true;
    }

    public void initForDecrypt(byte[] keyBytes) {
        setKeyChecked(keyBytes);
        encrypting = false;
    }

    @Override
    public byte[] getKey() {
        return key.getEncoded();
    }

    /** The key length in bytes. */
    public int getKeySize() {
        // Always 24, even after a 16-byte key, because the key is stored extended.
        return 24;
    }

    @Override
    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] processBlock(byte[] block) {
        // The direction of the last init is used. After only setKey the cipher decrypts, since
        // encrypting starts as false.
        return encrypting ? encryptBlock(block) : decryptBlock(block);
    }

    @Override
    public byte[] encryptBlock(byte[] block) {
        checkBlocks(block);
        // Any multiple of 8 bytes is accepted, not only one block, and each block is processed on
        // its own.
        return transform(Cipher.ENCRYPT_MODE, block);
    }

    @Override
    public byte[] decryptBlock(byte[] block) {
        checkBlocks(block);
        return transform(Cipher.DECRYPT_MODE, block);
    }

    /**
     * Encrypts data of whole blocks, each block on its own (ECB).
     */
    public byte[] encrypt(byte[] data) {
        checkBlocks(data);
        return transform(Cipher.ENCRYPT_MODE, data);
    }

    private static void checkBlocks(byte[] data) {
        // Empty input is rejected, not returned empty.
        if (data == null || data.length == 0 || data.length % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException("Triple DES works on blocks of 8 bytes, not on " + (data == null ? 0 : data.length) + " bytes.");
        }
    }

    private byte[] transform(int mode, byte[] data) {
        // setKey or one of the init methods must come first.
        if (key == null) {
            throw new IllegalStateException("The triple DES key has not been set.");
        }
        try {
            // A new Cipher for each call keeps no state between calls.
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Triple DES is not available: " + e.getMessage(), e);
        }
    }
}
