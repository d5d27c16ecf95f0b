package seltato;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES key wrap (RFC 3394) that CMS uses to hand the content encryption key to a recipient
 * under a key encryption key.
 */
public final class KeyWrap {

    private KeyWrap() {
    }

    /**
     * Wraps the key (a multiple of 8 bytes) with the AES key encryption key (16, 24 or 32 bytes).
     */
    public static byte[] wrap(byte[] key, byte[] kek) throws CryptoException {
        try {
            // AESWrap is the RFC 3394 wrap with its default IV; the AES variant follows the length
            // of the key encryption key.
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
            // The output is 8 bytes longer than the key: a 16-byte key wraps to 24 bytes.
            return cipher.wrap(new SecretKeySpec(key, "AES"));
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Key wrap failed: " + e.getMessage(), e);
        }
    }

    /**
     * Unwraps a key wrapped with the AES key encryption key.
     *
     * @throws CryptoException when the wrapped key does not check out under that key
     */
    public static byte[] unwrap(byte[] wrappedKey, byte[] kek) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
            // The RFC 3394 integrity check runs here; a wrong key encryption key or altered data
            // throws and becomes a CryptoException.
            Key key = cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
            return key.getEncoded();
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Key unwrap failed: " + e.getMessage(), e);
        }
    }
}
