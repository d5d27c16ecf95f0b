package seltato;

import java.io.ByteArrayOutputStream;

/**
 * Key derivation functions: the ANSI X9.63 KDF that CMS uses after an ECDH key agreement
 * (RFC 5753), and PBKDF2 (RFC 8018) that derives keys and hashes from passwords and PINs.
 */
public final class KeyDerivation {

    private KeyDerivation() {
    }

    /**
     * ANSI X9.63 key derivation: the hashes of secret || counter || sharedInfo for the counters
     * 1, 2, ..., cut to the key length.
     *
     * @param sharedSecret the shared secret of the key agreement
     * @param keyLength    the length of the key in bytes
     * @param sharedInfo   the shared info (the DER ECC-CMS-SharedInfo), or null
     * @param digest       the hash function
     */
    public static byte[] deriveKey(byte[] sharedSecret, int keyLength, byte[] sharedInfo, Digest digest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One digest is added per counter until the key length is reached. With SHA-256 (32 bytes)
        // and a 40-byte key, the counters 1 and 2 give 64 bytes, which are cut to 40. A key length
        // of 0 gives an empty array.
        for (int counter = 1; out.size() < keyLength; counter++) {
            digest.reset();
            digest.update(sharedSecret);
            // The counter as four bytes, most significant first: 1 is 00 00 00 01.
            digest.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
            if (sharedInfo != null) {
                digest.update(sharedInfo);
            }
            byte[] block = digest.digest();
            out.write(block, 0, block.length);
        }
        return java.util.Arrays.copyOf(out.toByteArray(), keyLength);
    }

    /**
     * PBKDF2 with the HMAC as pseudo random function.
     *
     * @param password   the password (the HMAC key)
     * @param salt       the salt
     * @param iterations the iteration count
     * @param length     the length of the derived key in bytes
     */
    public static byte[] deriveKey(Hmac hmac, byte[] password, byte[] salt, int iterations, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Block i is F(password, salt, c, i); the blocks are joined and cut as in the X9.63
        // function above.
        for (int blockIndex = 1; out.size() < length; blockIndex++) {
            byte[] first = new byte[salt.length + 4];
            System.arraycopy(salt, 0, first, 0, salt.length);
            first[salt.length] = (byte) (blockIndex >>> 24);
            first[salt.length + 1] = (byte) (blockIndex >>> 16);
            first[salt.length + 2] = (byte) (blockIndex >>> 8);
            first[salt.length + 3] = (byte) blockIndex;
            // U1 is the HMAC of salt || INT(i), with the password in the second argument as the
            // key.
            byte[] u = hmac.computeMac(first, password);
            byte[] t = u.clone();
            // An iteration count of 1 or less leaves T as U1.
            for (int i = 1; i < iterations; i++) {
                u = hmac.computeMac(u, password);
                // T is the XOR of U1 to Uc.
                for (int j = 0; j < t.length; j++) {
                    t[j] ^= u[j];
                }
            }
            out.write(t, 0, t.length);
        }
        return java.util.Arrays.copyOf(out.toByteArray(), length);
    }

    /**
     * Same as {@link #deriveKey(Hmac, byte[], byte[], int, int)}.
     */
    public static byte[] pbkdf2(Hmac hmac, byte[] password, byte[] salt, int iterations, int length) {
        return deriveKey(hmac, password, salt, iterations, length);
    }
}
