package seltato;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2 (RFC 2268) as a block cipher of 8-byte blocks, for the content encryption of older PKCS#12
 * and CMS data. It decrypts by default; {@link #initForEncrypt(byte[])} and
 * {@link #initForDecrypt(byte[])} set key and direction anew.
 */
public class Rc2Cipher implements BlockCipher {

    public static final int BLOCK_SIZE = 8;

    private final int effectiveKeyBits;
    private SecretKeySpec key;
    private boolean encrypting;

    /**
     * @param version the RC2 parameter version of the algorithm parameters (RFC 2268: 160 for 40
     *                bits, 120 for 64 bits, 58 for 128 bits) or, from 256 on, the effective key
     *                bits themselves
     */
    public Rc2Cipher(int version) {
        // Maps the RFC 2268 version codes to effective bits, e.g. 160 gives 40. Other values below
        // 256 fall back to 128, and from 256 on the value is the bit count itself.
        switch (version) {
            case 160:
                effectiveKeyBits = 40;
                break;
            case 120:
                effectiveKeyBits = 64;
                break;
            case 58:
                effectiveKeyBits = 128;
                break;
            default:
                effectiveKeyBits = version >= 256 ? version : 128;
                break;
        }
    }

    /** The key length in bytes. */
    public int getKeySize() {
        // Integer division drops any leftover bits: 40 bits give 5 bytes, and 300 bits give 37.
        return effectiveKeyBits / 8;
    }

    public void initForEncrypt(byte[] keyBytes) {
        // A copy, so later changes to the caller's array do not change the key.
        key = new SecretKeySpec(keyBytes.clone(), "RC2");
        encrypting = true;
    }

    public void initForDecrypt(byte[] keyBytes) {
        key = new SecretKeySpec(keyBytes.clone(), "RC2");
        encrypting = false;
    }

    @Override
    public byte[] getKey() {
        // Before initForEncrypt or initForDecrypt the key is null, and this throws
        // NullPointerException.
        return key.getEncoded();
    }

    @Override
    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] processBlock(byte[] block) {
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
        // Exactly one block per call, in ECB without padding. Any chaining between blocks is up to
        // the caller.
        if (block == null || block.length != BLOCK_SIZE) {
            throw new IllegalArgumentException("An RC2 block has 8 bytes, not " + (block == null ? 0 : block.length) + ".");
        }
        if (key == null) {
            throw new IllegalStateException("The RC2 key has not been set.");
        }
        try {
            // A new Cipher for every block, so no state carries from one call to the next.
            Cipher cipher = Cipher.getInstance("RC2/ECB/NoPadding");
            // The effective key bits come from the version and are passed explicitly, so the key
            // length alone does not decide them.
            cipher.init(mode, key, new RC2ParameterSpec(effectiveKeyBits));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            // processBlock declares no checked exception, so failures are rethrown unchecked.
            throw new IllegalStateException("RC2 is not available: " + e.getMessage(), e);
        }
    }
}
