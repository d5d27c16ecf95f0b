package seltato;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes time-based one-time passwords (RFC 6238) with HMAC-SHA1 and the dynamic truncation of
 * RFC 4226.
 */
public final class TotpGenerator {

    private TotpGenerator() {
    }

    /**
     * The one-time password for the given time step.
     *
     * @param secret the shared secret
     * @param step   the time step, usually the Unix time in seconds divided by 30
     * @param digits the number of digits (6 to 9)
     * @return the password, padded with leading zeros to the number of digits
     */
    public static String generateTotp(byte[] secret, long step, int digits) {
        if (secret == null) {
            throw new IllegalArgumentException("Cannot generate a TOTP: the shared secret is null.");
        }
        // Ten digits would need a modulus of 10^10, which overflows int.
        if (digits < 1 || digits > 9) {
            throw new IllegalArgumentException("Cannot generate a TOTP with " + digits + " digits.");
        }
        final byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            // The time step is the 8-byte big-endian counter; ByteBuffer writes big-endian by
            // default.
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot generate a TOTP: " + e.getMessage(), e);
        }
        // The low four bits of the last byte give an offset of 0 to 15. With 20-byte SHA-1 hashes,
        // offset + 3 is at most 18.
        int offset = hash[hash.length - 1] & 0x0f;
        // Masking the top bit keeps the value non-negative, so the remainder below is never
        // negative.
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        int modulus = 1;
        for (int i = 0; i < digits; i++) {
            modulus *= 10;
        }
        // With 6 digits, 1284755224 gives 755224, and a remainder of 42 becomes "000042".
        StringBuilder result = new StringBuilder(Integer.toString(binary % modulus));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }
}
