package seltato;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC (RFC 2104) over the hash of a {@link Digest}, on the JDK's Mac.
 */
public class Hmac {

    private final String algorithm;

    public Hmac(Digest digest) {
        // "SHA-256" becomes "HmacSHA256", but "SHA3-256" keeps its dash as "HmacSHA3-256". The
        // same name serves Mac and SecretKeySpec.
        String name = digest.getName();
        // JDK names: HmacSHA256, HmacSHA1, HmacMD5, but HmacSHA3-256.
        this.algorithm = "Hmac" + (name.startsWith("SHA3") ? name : name.replace("-", ""));
    }

    /** The MAC of data under key. */
    public byte[] computeMac(byte[] data, byte[] key) {
        try {
            // Each call gets a new Mac, so calls share no state. An unknown algorithm or a refused
            // key becomes an IllegalStateException.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " not available: " + e.getMessage(), e);
        }
    }

    public byte[] compute(byte[] data, byte[] key) {
        return computeMac(data, key);
    }
}
