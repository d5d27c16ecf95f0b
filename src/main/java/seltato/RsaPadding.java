package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Random;

/**
 * RSA padding utility methods.
 */
public class RsaPadding {

    /**
     * Shared, public and mutable: replacing it changes the source of filler bytes for every block
     * type 2 padding in the process.
     */
    public static Random random = new SecureRandom();

    /**
     * Builds a PKCS#1 v1.5 block of exactly length bytes: 0x00, padType, filler, 0x00, content.
     * Type 1 fills with 0xFF, type 2 with random nonzero bytes. Example: length 128 and a 35-byte
     * content leave 128 - 3 - 35 = 90 filler bytes.
     */
    public static byte[] pkcs1Pad(byte[] content, int length, byte padType) throws StatusException {
        int contentLength = content.length;
        byte[] padded = new byte[length];
        // first byte is always zero
        padded[1] = padType;
        // The 3 reserved bytes are the leading zero, the type byte and the zero separator before
        // the content. Neither zero is written because new arrays start zero-filled.
        int filler = length - 3 - contentLength;
        // At least 2 filler bytes are required, and a negative value means the content does not
        // fit. This runs before padType is checked, so an unknown type with oversized content
        // reports this error instead.
        if (filler < 2) {
            throw new StatusException("Cannot pad: " + filler);
        }
        switch (padType) {
            case 0x01:
                for (int i = 0; i < filler; i++) {
                    padded[i + 2] = (byte) 0xFF;
                }
                break;
            case 0x02:
                byte[] filling = new byte[filler];
                // Any zero byte is replaced below, because a zero inside the filler would be read
                // as the separator when unpadding and cut the content short.
                random.nextBytes(filling);
                for (int i = 0; i < filler; i++) {
                    // ensure filling does not contain 0 ordinates
                    while (filling[i] == 0) {
                        // Redraws until nonzero; each uniform draw is zero with probability 1/256.
                        filling[i] = (byte) (random.nextInt() & 0xff);
                    }
                }
                System.arraycopy(filling, 0, padded, 2, filler);
                break;
            default:
                throw new IllegalArgumentException("There is no PKCS#1 block type " + padType);
        }
        // Content is right-aligned, so the byte just before it, at length - contentLength - 1,
        // stays zero as the separator.
        System.arraycopy(content, 0, padded, length - contentLength, contentLength);
        return padded;
    }

    /**
     * Encodes a digest using PKCS#1 DigestInformation. For the digest a default OID
     * is used to identify the hash algorithm
     *
     * <pre>
     * DigestInfo ::= SEQUENCE {
     *   digestAlgorithm DigestAlgorithmIdentifier,
     *   digest Digest
     * }
     *
     * DigestAlgorithmIdentifier ::= AlgorithmIdentifier
     *
     * Digest ::= OCTET STRING
     * </pre>
     *
     * @param digest A message digest to encode
     * @return A DER encoded DER{SEQ{SEQ{OID, NULL}, OCTET}}.
     */
    public static byte[] encodeDigestInfo(byte[] digest) {
        return encodeDigestInfoBytes(digest, Asn1ObjectId.DIGEST_INFO_ALGORITHM);
    }

    /**
     * Encodes a digest using PKCS#1 DigestInformation. For the digest a default OID
     * is used to identify the hash algorithm
     *
     * <pre>
     * DigestInfo ::= SEQUENCE {
     *   digestAlgorithm DigestAlgorithmIdentifier,
     *   digest Digest
     * }
     *
     * DigestAlgorithmIdentifier ::= AlgorithmIdentifier
     *
     * Digest ::= OCTET STRING
     * </pre>
     *
     * @param digest A message digest to encode
     * @return A DER encoded DER{SEQ{SEQ{OID, NULL}, OCTET}}.
     */
    public static byte[] encodeDigestInfoDefault(byte[] digest) {
        // Differs from encodeDigestInfo(byte[]) only in the OID constant passed.
        return encodeDigestInfoBytes(digest, Asn1ObjectId.DEFAULT_DIGEST_ALGORITHM);
    }

    /**
     * Encodes a digest using PKCS#1 DigestInformation.
     *
     * <pre>
     * DigestInfo ::= SEQUENCE {
     *   digestAlgorithm DigestAlgorithmIdentifier,
     *   digest Digest
     * }
     *
     * DigestAlgorithmIdentifier ::= AlgorithmIdentifier
     *
     * Digest ::= OCTET STRING
     * </pre>
     *
     * @param digest    A message digest to encode
     * @param digestAlg A digest algorithm to be used for algorithm identification
     * @return A DER encoded DER{SEQ{SEQ{OID, NULL}, OCTET}}.
     */
    public static byte[] encodeDigestInfo(byte[] digest, Digest digestAlg) {
        byte[] oidBa = digestAlg.getAlgorithmId().getContent();
        return encodeDigestInfoBytes(digest, oidBa);
    }

    /**
     * Produces SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING digest }. The NULL parameter is
     * always written; parseDigestInfo reads only the OID from the inner sequence.
     */
    private static byte[] encodeDigestInfoBytes(byte[] digest, byte[] oidBa) {
        Asn1Sequence digestInfo = new Asn1Sequence(true);
        Asn1Sequence algSeq = new Asn1Sequence(true);
        digestInfo.addElement(algSeq);
        algSeq.addElement(Asn1ObjectId.getInstance(oidBa));
        algSeq.addElement(AsnNull.NULL);
        digestInfo.addElement(new AsnOctetString(digest));
        return digestInfo.getEncoded();
    }

    /**
     * Strips PKCS#1 padding of a padding method type 2 ("ENCRYPTION").
     *
     * @param padded A byte array to be unpadded
     * @return A extracted BA after unpadding
     * @throws ParseException if the array does not have valid pkcs#1 block type 2 padding
     */
    public static byte[] unpadBlockType2(byte[] padded) throws ParseException {
        // Accepts the block with its leading zero octet, or without it, as decryptRaw returns it.
        // In the second form index 1 is a nonzero filler byte, so starting the scan at 2 still
        // finds the separator.
        if (((padded[0] == 0) && (padded[1] == 2)) || (padded[0] == 0x02)) {
            int start = 2;
            while (start < padded.length && padded[start] != 0)
                start++;
            if (start >= padded.length) {
                throw new ParseException("The PKCS#1 Block Type 02 padding is not terminated by a zero octet", 0);
            }
            // Steps past the separator; a separator in the last byte gives an empty result.
            start++;
            byte[] unpadded = new byte[padded.length - start];
            System.arraycopy(padded, start, unpadded, 0, padded.length - start);
            return unpadded;
        } else {
            throw new ParseException("The padded data is not padded using PKCS#1 Block Type 02", 0);
        }
    }

    /**
     * Strips PKCS#1 block type 01 padding off and returns the digest. The method
     * can be used to parse a decrypted signature or to unpad an unencrypted
     * DigestInformation.
     * <pre>
     *    Digestinfo ::= SEQUENCE {
     *            digestAlgorithm DigestAlgorithmIdentifier,
     *            digest Digest
     *          }
     *          DigestAlgorithmIdentifier ::= AlgorithmIdentifier
     *          Digest ::= OCTET STRING
     * </pre>
     */
    public static byte[] unpadDigestInfo(byte[] padded, Asn1ObjectId oid) throws ParseException {
        return unpadPkcs1Hash(padded, true, oid);
    }

    public static byte[] unpadPkcs1Hash(byte[] padded, boolean isDigestInfo, Asn1ObjectId oid)
            throws ParseException {
        return parsePkcs1Padded(padded, isDigestInfo, oid).getData();
    }

    /**
     * Accepts block type 1 with or without the leading zero, and requires at least 8 0xFF bytes
     * followed by a zero. With isDigestInfo the rest must be a DER DigestInfo whose OID equals
     * oid, or any OID when oid is null. Otherwise the rest is returned with a null OID.
     */
    public static DigestWithOid parsePkcs1Padded(byte[] padded, boolean isDigestInfo, Asn1ObjectId oid)
            throws ParseException {
        if (padded == null) {
            throw new ParseException("pkcs1 paddedhash is null", 0);
        }
        int padlen = padded.length;
        // Guarantees that padded[1] can be read in the test below.
        if (padlen < 3) {
            throw new ParseException("pkcs1 paddedhash too short " + padlen, 0);
        }
        if (((padded[0] == 0) && (padded[1] == 1)) || (padded[0] == 0x01)) {
            // Index of the first 0xFF byte: 2 when the leading zero is present, 1 when it was
            // dropped.
            int start = (padded[0] == 0) ? 2 : 1;
            int paddingStart = start;
            while (start < padlen && padded[start] == (byte) 0xFF) {
                start++;
            }
            // 8 is the minimum PKCS#1 v1.5 padding string length.
            if (start - paddingStart < 8) {
                throw new ParseException("The PKCS#1 Block Type 01 padding string is too short: "
                        + (start - paddingStart), 0);
            }
            // Stopping on any byte other than 0xFF that is not zero also fails here.
            if (start >= padlen || padded[start] != 0) {
                throw new ParseException("The PKCS#1 Block Type 01 padding is not terminated by a zero octet", 0);
            }
            start++;
            if (isDigestInfo) {
                byte[] digestInfo = new byte[padlen - start];
                System.arraycopy(padded, start, digestInfo, 0, padlen - start);
                return parseDigestInfo(digestInfo, oid);
            }
            byte[] unpadded = new byte[padlen - start];
            System.arraycopy(padded, start, unpadded, 0, padlen - start);
            return new DigestWithOid(unpadded, null);
        } else {
            throw new ParseException("The padded hash is not padded using PKCS#1 Block Type 01", 0);
        }
    }

    /**
     * @param digestInfo the raw BC of a DigestInfo asn1 element
     */
    public static DigestWithOid parseDigestInfo(byte[] digestInfo, Asn1ObjectId expectedOid)
            throws ParseException {
        ByteArrayInputStream digestInfoInput = new ByteArrayInputStream(digestInfo);
        Asn1Sequence digestSeq;
        try {
            // A parse failure or a non-SEQUENCE result, whose cast fails inside the try, becomes
            // ParseException. The message names block type 01 even when this method is called
            // directly.
            digestSeq = (Asn1Sequence) Asn1Parser.parse(digestInfoInput, digestInfo.length);
        } catch (Exception e) {
            throw new ParseException("The padded hash is not padded using PKCS#1 Block Type 01. " + "No valid DER encoding found in " + HexUtil.toHexString(digestInfo),
                    0);
        }
        // The DigestInfo must fill the remaining bytes exactly.
        if (digestInfoInput.available() > 0) {
            throw new ParseException("Found extra bytes after DigestInfo in padding", 0);
        }
        if (digestSeq.size() != 2) {
            throw new ParseException("DigestInfo in padding has " + digestSeq.size()
                    + " elements.", 0);
        }
        // Only the algorithm OID is read, and its parameters are ignored. These casts are outside
        // the try, so wrongly typed elements raise ClassCastException rather than ParseException.
        Asn1ObjectId oid = (Asn1ObjectId) ((Asn1Sequence) digestSeq.getElement(0)).getElement(0);
        // A null expectedOid accepts any hash algorithm.
        if (null == expectedOid || oid.equals(expectedOid)) {
            AsnOctetString hash2 = (AsnOctetString) digestSeq.getElement(1);
            try {
                return new DigestWithOid(hash2.getContent(), oid);
            } catch (IOException e) {
                // should not happen as we have an AsnOctetString
                return null;
            }
        } else {
            throw new ParseException("Found hash OID " + oid
                    + " in decrypted digest, but expected " + expectedOid, 0);
        }
    }

    /**
     * Performs the PSS encoding operation defined in PKCS #1 v2.1, RFC 3447, 9.1.
     *
     * @param msgHash A message hash to be encoded.
     * @param hash    A hash which is used for this encoding.
     * @param keyLen  The length in octets of the encoded message.
     * @param salt    Salt used within this encoding method.
     * @return An encoded message of <code>keyLen</code> octets.
     */
    public static byte[] encodePss(byte[] msgHash, Digest hash, int keyLen, byte[] salt)
            throws ParseException {
        int hLen = hash.getDigestSize();
        if (msgHash.length != hLen) {
            throw new ParseException("PSS mHash length " + msgHash.length
                    + " does not match the hash algorithm's " + hash.getAlgorithmName()
                    + " digest lenght.", 0);
        }
        int sLen = salt.length;
        // Example: a 32-byte hash with a 32-byte salt needs keyLen of at least 66.
        if (keyLen < hLen + sLen + 2) {
            throw new ParseException("PSS hash too long to encode", 0);
        }

        // M' = 8 zero bytes || mHash || salt, where the zeros come from array initialisation.
        byte[] mPrime = new byte[8 + hLen + sLen];
        System.arraycopy(msgHash, 0, mPrime, 8, hLen);
        System.arraycopy(salt, 0, mPrime, 8 + hLen, sLen);

        hash.reset();
        hash.update(mPrime);
        byte[] h = hash.doFinal();

        // DB = zero padding || 0x01 || salt, of keyLen - hLen - 1 bytes. Example: keyLen 256, hLen
        // 32, sLen 32 give a 223-byte DB with 0x01 at index 190 and the salt at 191..222.
        byte[] db = new byte[keyLen - hLen - 1];
        db[keyLen - sLen - hLen - 2] = 0x01;
        System.arraycopy(salt, 0, db, keyLen - sLen - hLen - 1, sLen);

        // mgf1 resets and reuses the same digest object, so h has to be computed first.
        byte[] dbMask = mgf1(hash, h, keyLen - hLen - 1);

        byte[] mHashed = ByteUtils.xor(db, dbMask);
        // Clearing exactly one top bit matches an encoded message of 8 * keyLen - 1 bits, for
        // example 2047 bits when keyLen is 256.
        mHashed[0] = (byte) (mHashed[0] & (byte) 0x7F);

        byte[] em = new byte[keyLen];
        System.arraycopy(mHashed, 0, em, 0, keyLen - hLen - 1);
        System.arraycopy(h, 0, em, keyLen - hLen - 1, hLen);

        // The 0xBC trailer corresponds to trailerField 1 in RsaPssParams.
        em[keyLen - 1] = (byte) 0xBC;
        return em;
    }

    /**
     * Encoded message verification: EMSA-PSS-VERIFY: Message verification for the
     * RSASSA-PSS signature scheme. PKCS1v2-1, RFC 3447, Section 9.1.2 Takes the
     * message hash, an encoded message of cryptoLen-1 bits length, and an length of
     * a salt to be used for this check as input parameters.
     *
     * @param hash     The hash function to be used in EMSA-PSS-Verify.
     * @param msgHash  A hash of the message, to be verified.
     * @param em       An encoded message.
     * @param saltSize A length of salt.
     */
    public static void verifyPss(Asn1ObjectId hash, byte[] msgHash, byte[] em, int saltSize)
            throws ParseException, CertificateException2 {
        // hLen comes from msgHash, not from the hash OID. The digest created from the OID has to
        // give the same size, or the final comparison fails.
        int hLen = msgHash.length;
        int emLen = em.length;
        // cLen in bits
        int cLen = Math.max(new BigInteger(1, em).bitLength(), 8 * hLen + 8 * saltSize + 9);

        if (emLen < hLen + saltSize + 2) {
            throw new ParseException("PSS encoded msg too short for hash.", 0);
        }

        // -68 is 0xBC as a signed Java byte.
        if (em[emLen - 1] != -68) {
            throw new ParseException("PSS encoded msg does not end with BC.", 0);
        }

        byte[] maskedDB = new byte[emLen - hLen - 1];
        System.arraycopy(em, 0, maskedDB, 0, emLen - hLen - 1);
        byte[] h = new byte[hLen];
        System.arraycopy(em, emLen - hLen - 1, h, 0, hLen);

        // check leftmost bits of encoded message are zero: emLen is in octet, cLen
        // in bits
        int nBits = Math.min(8, 8 * emLen - cLen);
        if ((maskedDB[0] & (octetMask(nBits) ^ 0xff)) > 0) {
            throw new ParseException("PSS maskedDB left most octet has illegal ones.", 0);
        }

        Digest hash2 = DigestFactory.createDigest(hash);

        byte[] dbMask = mgf1(hash2, h, emLen - hLen - 1);
        byte[] db = ByteUtils.xor(maskedDB, dbMask);
        // ensure db leftmost bits to be zero
        db[0] &= octetMask(Math.min(8, 8 * emLen - cLen));

        // ensure that db has 0* 01 starting sLen+hLen+1 bytes from end of DB
        for (int i = 0; i < (emLen - hLen - saltSize - 2); i++) {
            if (db[i] != 0) {
                throw new ParseException("PSS DB does not have value 0 at pos " + i + ": "
                        + HexUtil.toHexString(db), 0);
            }
        }
        // DB must contain the 0x01 marker immediately before the last saltSize bytes, which hold
        // the salt.
        if (db[(emLen - hLen - saltSize - 2)] != 1) {
            throw new ParseException("PSS DB does not have value 0x01 at pos "
                    + (emLen - hLen - saltSize - 1) + ": " + HexUtil.toHexString(db), 0);
        }

        byte[] salt = new byte[saltSize];
        System.arraycopy(db, db.length - saltSize, salt, 0, saltSize);
        byte[] mPrime = new byte[8 + hLen + saltSize];
        System.arraycopy(msgHash, 0, mPrime, 8, hLen);
        System.arraycopy(salt, 0, mPrime, 8 + hLen, saltSize);

        hash2.reset();
        hash2.update(mPrime);
        byte[] h2 = hash2.doFinal();
        if (!Arrays.equals(h, h2)) {
            throw new ParseException("PSS hash inconsistent.", 0);
        }
    }

    /**
     * MGF1: concatenates Hash(seed || counter bytes) for counter 0, 1, ... and truncates the
     * result to maskLen. Example: maskLen 223 and hlen 32 need 7 blocks, or 224 bytes, and the
     * last byte is dropped. The digest is reset before each block.
     */
    private static byte[] mgf1(Digest hash, byte[] mgfSeed, int maskLen) {
        int hlen = hash.getDigestSize();
        int t = (maskLen + hlen - 1) / hlen;
        int offset = 0;

        byte[] answer = new byte[t * hlen];

        for (int counter = 0; counter < t; counter++) {
            byte[] c = ByteUtils.intToBytes(counter);
            hash.reset();
            hash.update(mgfSeed);
            hash.update(c);
            byte[] digest = hash.doFinal();
            System.arraycopy(digest, 0, answer, offset, hlen);
            offset += hlen;
        }

        byte[] mask = new byte[maskLen];
        System.arraycopy(answer, 0, mask, 0, maskLen);
        return mask;
    }

    /**
     * Returns the mask that clears the given number of leftmost bits; 8 clears the whole octet.
     */
    private static int octetMask(int leftmostBits) {
        switch (leftmostBits) {
            case 0:
                return 0xFF;
            case 1:
                return 0x7F;
            case 2:
                return 0x3F;
            case 3:
                return 0x1F;
            case 4:
                return 0x0F;
            case 5:
                return 0x07;
            case 6:
                return 0x03;
            case 7:
                return 0x01;
            case 8:
                return 0;
            default:
                throw new IllegalArgumentException(
                        "getOctetWithLeftmostBitsZero() called with " + leftmostBits);
        }
    }

}
