package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Verifies RSA signatures over a hash that the caller computed: PKCS#1 v1.5 signatures (salt
 * length 0) and RSASSA-PSS signatures with MGF1 over the same hash (RFC 8017). As
 * {@link SigResultHolder} it judges the key size: RSA keys below 1024 bits are not suitable after
 * 2000, below 1976 bits not after 2010, and below 3000 bits not after 2025.
 */
public class RsaSignatureVerifier extends SigResultHolder {

    /**
     * GregorianCalendar counts months from 0, so 11 is December; the dates are in the default time
     * zone.
     */
    private static final Date END_OF_2000 = new GregorianCalendar(2000, 11, 31, 23, 59, 59).getTime();
    private static final Date END_OF_2010 = new GregorianCalendar(2010, 11, 31, 23, 59, 59).getTime();
    private static final Date END_OF_2025 = new GregorianCalendar(2025, 11, 31, 23, 59, 59).getTime();

    /**
     * keyBits 1975 gives the end of 2010, 1976 the end of 2025; null means the key size sets no
     * end. fieldBits is not used for RSA.
     */
    @Override
    public Date getExpirationDate(int keyBits, int fieldBits) {
        if (keyBits < 1024) {
            return END_OF_2000;
        } else if (keyBits < 1976) {
            return END_OF_2010;
        } else if (keyBits < 3000) {
            return END_OF_2025;
        }
        return null;
    }

    /**
     * Verifies an RSA signature over a hash.
     *
     * @param signature
     *            the signature value
     * @param hash
     *            the hash of the signed data
     * @param saltLength
     *            0 for a PKCS#1 v1.5 signature, else the salt length of an RSASSA-PSS signature
     * @param hashAlgorithm
     *            the OID of the hash algorithm
     * @param key
     *            the public key of the signer
     * @return true if the signature is valid; false also for an RSASSA-PSS signature whose hash
     *         algorithm is not supported
     */
    public static boolean verify(byte[] signature, byte[] hash, int saltLength, Asn1ObjectId hashAlgorithm,
            RsaPublicKey key) {
        if (signature == null || hash == null || key == null) {
            return false;
        }
        BigInteger n = key.getModulus();
        BigInteger s = new BigInteger(1, signature);
        // A signature representative not below the modulus is rejected before the exponentiation,
        // as RSAVP1 requires.
        if (s.compareTo(n) >= 0) {
            return false;
        }
        int modBits = n.bitLength();
        BigInteger m = s.modPow(key.getPublicExponent(), n);
        if (saltLength == 0) {
            // PKCS#1 v1.5 encodes into the full modulus length: 2048 bits give 256 bytes.
            int k = (modBits + 7) / 8;
            byte[] em = toFixedLength(m, k);
            return em != null && verifyPkcs1(em, hash, hashAlgorithm);
        }
        // PSS encodes into modBits - 1 bits: a 2048-bit modulus gives 2047 bits in 256 bytes, a
        // 2049-bit one 2048 bits in 256 bytes, not 257.
        int emLen = (modBits - 1 + 7) / 8;
        byte[] em = toFixedLength(m, emLen);
        Digest digest;
        try {
            // The hash algorithm is needed only for MGF1 and the final hash, so PKCS#1 v1.5
            // signatures never reach this lookup.
            digest = DigestFactory.create(hashAlgorithm);
        } catch (CertificateException2 e) {
            Logger.logError(e.getMessage());
            return false;
        }
        return em != null && verifyPss(em, modBits - 1, hash, saltLength, digest);
    }

    /**
     * EMSA-PKCS1-v1_5: 00 01 FF..FF 00 DigestInfo. The DigestInfo is accepted with and without the
     * NULL parameters of the algorithm identifier.
     */
    private static boolean verifyPkcs1(byte[] em, byte[] hash, Asn1ObjectId hashAlgorithm) {
        if (em.length < 11 || em[0] != 0 || em[1] != 1) {
            return false;
        }
        int i = 2;
        while (i < em.length && em[i] == (byte) 0xFF) {
            i++;
        }
        // At least eight padding bytes, then the separator.
        if (i - 2 < 8 || i >= em.length || em[i] != 0) {
            return false;
        }
        byte[] t = Arrays.copyOfRange(em, i + 1, em.length);
        byte[] oid = encodeOid(hashAlgorithm.getIdentifier());
        // The whole rest after the separator must equal the DigestInfo, so trailing bytes make the
        // check fail.
        return MessageDigest.isEqual(t, digestInfo(oid, hash, true))
                || MessageDigest.isEqual(t, digestInfo(oid, hash, false));
    }

    /**
     * EMSA-PSS-VERIFY of RFC 8017, 9.1.2, with MGF1 over the given hash.
     */
    private static boolean verifyPss(byte[] em, int emBits, byte[] mHash, int sLen, Digest digest) {
        int hLen = mHash.length;
        int emLen = em.length;
        // Checks the trailing byte 0xBC and that there is room for the hash, the salt and two
        // fixed bytes.
        if (emLen < hLen + sLen + 2 || em[emLen - 1] != (byte) 0xBC) {
            return false;
        }
        byte[] maskedDb = Arrays.copyOfRange(em, 0, emLen - hLen - 1);
        byte[] h = Arrays.copyOfRange(em, emLen - hLen - 1, emLen - 1);
        int unusedBits = 8 * emLen - emBits;
        // Bits of the first byte above emBits must be zero. Example: emBits 2047 and emLen 256
        // give one unused bit and the mask 0x80.
        int topMask = unusedBits == 0 ? 0 : (0xFF << (8 - unusedBits)) & 0xFF;
        if ((maskedDb[0] & topMask) != 0) {
            return false;
        }
        byte[] dbMask = mgf1(h, maskedDb.length, digest);
        byte[] db = new byte[maskedDb.length];
        for (int i = 0; i < db.length; i++) {
            db[i] = (byte) (maskedDb[i] ^ dbMask[i]);
        }
        // The same top bits are cleared after unmasking, since the mask may set them.
        db[0] &= (byte) ~topMask;
        // DB is zero padding, one 0x01 byte, then the salt; the salt length must match sLen
        // exactly.
        int psLen = emLen - hLen - sLen - 2;
        for (int i = 0; i < psLen; i++) {
            if (db[i] != 0) {
                return false;
            }
        }
        if (db[psLen] != 1) {
            return false;
        }
        byte[] salt = Arrays.copyOfRange(db, db.length - sLen, db.length);
        Digest hasher = digest.newInstance();
        // M' is eight zero bytes, the hash and the salt.
        hasher.update(new byte[8]);
        hasher.update(mHash);
        hasher.update(salt);
        return MessageDigest.isEqual(h, hasher.digest());
    }

    private static byte[] mgf1(byte[] seed, int length, Digest digest) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The counter goes in as four bytes, big-endian; the output is cut to the requested
        // length.
        for (int counter = 0; out.size() < length; counter++) {
            Digest hasher = digest.newInstance();
            hasher.update(seed);
            hasher.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8),
                (byte) counter});
            byte[] block = hasher.digest();
            out.write(block, 0, block.length);
        }
        return Arrays.copyOf(out.toByteArray(), length);
    }

    /**
     * @return the value as unsigned big-endian bytes of exactly the given length, null if it does
     *         not fit
     */
    private static byte[] toFixedLength(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        if (bytes.length == length) {
            return bytes;
        }
        // toByteArray adds a leading zero byte when the top bit is set; it is dropped here.
        if (bytes.length == length + 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        if (bytes.length > length) {
            return null;
        }
        byte[] result = new byte[length];
        // Shorter values are padded with leading zero bytes.
        System.arraycopy(bytes, 0, result, length - bytes.length, bytes.length);
        return result;
    }

    /**
     * DigestInfo ::= SEQUENCE { SEQUENCE { OID, NULL }, OCTET STRING hash }.
     */
    private static byte[] digestInfo(byte[] oidContent, byte[] hash, boolean withNull) {
        ByteArrayOutputStream algId = new ByteArrayOutputStream();
        writeTlv(algId, 0x06, oidContent);
        if (withNull) {
            algId.write(0x05);
            algId.write(0x00);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeTlv(body, 0x30, algId.toByteArray());
        writeTlv(body, 0x04, hash);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        writeTlv(info, 0x30, body.toByteArray());
        return info.toByteArray();
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] content) {
        out.write(tag);
        int len = content.length;
        // DER length: short form below 128, else 0x81 or 0x82 with one or two length bytes, so
        // content of up to 65535 bytes.
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >>> 8);
            out.write(len);
        }
        out.write(content, 0, len);
    }

    /**
     * @return the content octets of an OBJECT IDENTIFIER in dotted form
     */
    private static byte[] encodeOid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one value, 40 * first + second; for example, 2.16 gives 96.
        BigInteger first = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1]));
        writeBase128(out, first);
        for (int i = 2; i < arcs.length; i++) {
            writeBase128(out, new BigInteger(arcs[i]));
        }
        return out.toByteArray();
    }

    private static void writeBase128(ByteArrayOutputStream out, BigInteger value) {
        // At least one group, so zero is written as one byte; all groups but the last carry the
        // continuation bit 0x80.
        int groups = Math.max(1, (value.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int b = value.shiftRight(7 * i).intValue() & 0x7F;
            out.write(i > 0 ? (b | 0x80) : b);
        }
    }
}
