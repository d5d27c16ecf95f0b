package seltato;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.ParseException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The parameters of password based encryption scheme 2 (PBES2, RFC 8018): the key derivation
 * PBKDF2 with its salt, iteration count, key length and pseudo random function, and the
 * encryption scheme (AES in CBC mode) with its IV.
 *
 * <pre>
 * PBES2-params ::= SEQUENCE {
 *   keyDerivationFunc AlgorithmIdentifier {{PBES2-KDFs}},
 *   encryptionScheme  AlgorithmIdentifier {{PBES2-Encs}} }
 * PBKDF2-params ::= SEQUENCE {
 *   salt           OCTET STRING,
 *   iterationCount INTEGER,
 *   keyLength      INTEGER OPTIONAL,
 *   prf            AlgorithmIdentifier DEFAULT hmacWithSHA1 }
 * </pre>
 */
public class PbeParams {

    /**
     * derive compares prf exactly with these strings. HMAC_SHA1 is also the ASN.1 DEFAULT, used
     * when the prf field is absent.
     */
    private static final String HMAC_SHA1 = "1.2.840.113549.2.7";
    private static final String HMAC_SHA224 = "1.2.840.113549.2.8";
    private static final String HMAC_SHA256 = "1.2.840.113549.2.9";
    private static final String HMAC_SHA384 = "1.2.840.113549.2.10";
    private static final String HMAC_SHA512 = "1.2.840.113549.2.11";

    private final byte[] salt;
    private final int iterationCount;
    private final int keyLength;
    private final String prf;
    private final byte[] iv;

    /**
     * Reads the PBES2 parameters.
     *
     * @throws ParseException if the key derivation is not PBKDF2, the encryption scheme not AES-CBC,
     *                        or the structure is malformed
     */
    public PbeParams(Asn1Sequence params) throws ParseException {
        try {
            Asn1Sequence kdf = (Asn1Sequence) params.getElement(0);
            Asn1Sequence scheme = (Asn1Sequence) params.getElement(1);
            // Only PBKDF2 is accepted. Another key derivation is reported by its object id.
            if (!((Asn1ObjectId) kdf.getElement(0)).matches(Asn1ObjectId.PBKDF2_OID)) {
                throw new ParseException("PBES2: unsupported key derivation " + kdf.getElement(0), 0);
            }
            Asn1Sequence kdfParams = (Asn1Sequence) kdf.getElement(1);
            // A salt that is not an OCTET STRING fails the cast and is reported as malformed.
            salt = ((AsnOctetString) kdfParams.getElement(0)).getContent();
            // intValue keeps only the low 32 bits of a larger count.
            iterationCount = ((AsnInteger) kdfParams.getElement(1)).getBigInteger().intValue();
            int length = -1;
            String prfOid = HMAC_SHA1;
            // keyLength and prf are both optional. They are told apart by type: keyLength is an
            // INTEGER, prf a SEQUENCE.
            for (int i = 2; i < kdfParams.size(); i++) {
                AsnObject element = kdfParams.getElement(i);
                if (element instanceof AsnInteger) {
                    length = ((AsnInteger) element).getBigInteger().intValue();
                } else if (element instanceof Asn1Sequence) {
                    prfOid = ((Asn1ObjectId) ((Asn1Sequence) element).getElement(0)).getIdentifier();
                }
            }
            prf = prfOid;

            Asn1ObjectId encryption = (Asn1ObjectId) scheme.getElement(0);
            int schemeKeyLength;
            if (encryption.matches(Asn1ObjectId.AES_128_CBC)) {
                schemeKeyLength = 16;
            } else if (encryption.matches(Asn1ObjectId.AES_192_CBC)) {
                schemeKeyLength = 24;
            } else if (encryption.matches(Asn1ObjectId.AES_256_CBC)) {
                schemeKeyLength = 32;
            } else {
                throw new ParseException("PBES2: unsupported encryption scheme " + encryption.getIdentifier(), 0);
            }
            // Lengths are in bytes. Absent, zero or negative values fall back to the scheme's
            // length. Example: AES-256-CBC without keyLength gives 32 bytes, that is 256 bits for
            // PBKDF2.
            keyLength = (length > 0) ? length : schemeKeyLength;
            // The IV length is not checked here.
            iv = ((AsnOctetString) scheme.getElement(1)).getContent();
        } catch (ClassCastException | IndexOutOfBoundsException | IOException e) {
            throw new ParseException("PBES2: malformed parameters: " + e, 0);
        }
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public int getKeyLength() {
        return keyLength;
    }

    /**
     * Derives the content encryption key from the password with PBKDF2.
     *
     * @return the IV (key) and the AES cipher with the derived key (value)
     * @throws CryptoException if the pseudo random function is not supported
     */
    public KeyValuePair<byte[], BlockCipher> derive(String password) throws CryptoException {
        String algorithm;
        // An unknown prf passes the constructor and fails only here, so a parsed object may still
        // be unable to derive a key.
        switch (prf) {
            case HMAC_SHA1:
                algorithm = "PBKDF2WithHmacSHA1";
                break;
            case HMAC_SHA224:
                algorithm = "PBKDF2WithHmacSHA224";
                break;
            case HMAC_SHA256:
                algorithm = "PBKDF2WithHmacSHA256";
                break;
            case HMAC_SHA384:
                algorithm = "PBKDF2WithHmacSHA384";
                break;
            case HMAC_SHA512:
                algorithm = "PBKDF2WithHmacSHA512";
                break;
            default:
                throw new CryptoException("PBES2: unsupported pseudo random function " + prf);
        }
        // A null password is treated as the empty password.
        char[] chars = (null == password) ? new char[0] : password.toCharArray();
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iterationCount, keyLength * 8);
        try {
            byte[] key = SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
            // The IV is cloned, so the caller cannot change the stored one.
            return new KeyValuePair<byte[], BlockCipher>(iv.clone(), new AesKey(key));
        } catch (GeneralSecurityException e) {
            throw new CryptoException("PBES2: cannot derive the key: " + e.getMessage(), e);
        } finally {
            spec.clearPassword();
        }
    }

    @Override
    public String toString() {
        // Includes the IV but never the salt or the derived key.
        return "PBES2 (PBKDF2 " + prf + ", " + iterationCount + " iterations, key " + keyLength + " bytes, IV "
                + HexUtil.toHex(iv) + ")";
    }
}
