package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Random;

/**
 * The RSA key a JSON Web Signature (RS256) is made with: SHA-256, a PKCS#1 v1.5 DigestInfo and
 * the private key operation, blinded with a random factor.
 */
public class JwsSigner {

    private final RsaPrivateCrtKey key;
    private final Random random;

    /** The key from an encrypted PKCS#8 file and its password. */
    public JwsSigner(byte[] encryptedKey, String password, SecureRandom random)
            throws IOException, ParseException, CryptoException {
        // The file may be PEM or DER, encrypted or not; anything that does not decode to an RSA
        // CRT key is refused below.
        KeyEntry entry = KeyEncryptor.decode(KeyEncryptor.readKey(new ByteArrayInputStream(encryptedKey), password));
        if (!(entry instanceof RsaPrivateCrtKey)) {
            throw new CryptoException("The signing key is no RSA key.");
        }
        this.key = (RsaPrivateCrtKey) entry;
        this.random = random;
    }

    public JwsSigner(RsaPrivateCrtKey key, Random random) {
        this.key = key;
        // Blinding needs a source of random factors, so a null one is replaced with a new
        // SecureRandom.
        this.random = null == random ? new SecureRandom() : random;
    }

    public RsaPublicKey getPublicKey() {
        return new RsaPublicKey(key.getModulus(), key.getPublicExponent());
    }

    /** The RS256 signature of the data, as long as the modulus. */
    public byte[] sign(byte[] data) throws StatusException {
        Sha256Digest sha = new Sha256Digest();
        sha.update(data);
        byte[] digestInfo = RsaPadding.encodeDigestInfo(sha.digest(), sha);
        BigInteger n = key.getModulus();
        // The modulus length in whole bytes: a 2048-bit modulus gives 256, and so does a 2047-bit
        // one.
        int length = (n.bitLength() + 7) / 8;
        BigInteger m = new BigInteger(1, RsaPadding.pkcs1Pad(digestInfo, length, (byte) 1));
        // Blinding: sign m * r^e and remove r afterwards, so the time taken does not depend on m.
        BigInteger r;
        do {
            // With one bit less than n, r is always below n. Zero, and values sharing a divisor
            // with n, are drawn again, because only values coprime to n have the inverse used
            // below.
            r = new BigInteger(n.bitLength() - 1, random);
        } while (r.signum() == 0 || !r.gcd(n).equals(BigInteger.ONE));
        BigInteger blinded = m.multiply(r.modPow(key.getPublicExponent(), n)).mod(n);
        // The private operation on m * r^e yields m^d * r; multiplying by the inverse of r leaves
        // m^d mod n.
        BigInteger s = key.decryptRaw(blinded).multiply(r.modInverse(n)).mod(n);
        return EcContentSigner.toFixed(s, length);
    }
}
