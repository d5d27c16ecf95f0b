/*
 * Turns a PIN into the Base64 form of an HMAC-SHA1 keyed with a fixed secret; the constructor also
 * prepares a 3DES cipher with a fixed 24-byte key.
 */
package seltato;

import java.nio.charset.StandardCharsets;

public class PinEncryptor {
    private static byte[] secret = "PIN_HMAC_SECRET_PLACEHOLDER"
    .getBytes(StandardCharsets.UTF_8);

    private Hmac hmac;
    private TripleDesCipher tripleDes;
    // placeholder for the 24-byte 3DES key
    private static final byte[] keyBytes = new byte[24];

    
    /**
     * If cipher setup throws, the error is printed and construction still completes, leaving
     * tripleDes null.
     */
    public PinEncryptor() {
        Logger.logVerbose("Will use HMAC and 3DES to encrypt PINs.");
        this.hmac = new Hmac(new Sha1Digest());
        try {
            this.tripleDes = new TripleDesCipher();
            this.tripleDes.setKey(keyBytes);
        } catch(Exception e) {
            System.out.println("Cannot initialize 3DES for PIN encryption: " + e);
        }

    }
    
    /**
     * Deterministic: equal PINs always give equal strings, since nothing per call enters the HMAC.
     */
    public String encryptPin(String pin) {
        // the PIN is represented by the Base64 form of its HMAC
        byte[] encrypted = this.hmac.computeMac(pin.getBytes(StandardCharsets.UTF_8), secret);
        encrypted = Base64Codec.encode(encrypted, false, false);
        return new String(encrypted, StandardCharsets.UTF_8);
    }
 
}
