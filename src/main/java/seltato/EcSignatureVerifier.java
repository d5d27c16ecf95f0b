package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Verifies ECDSA signatures (ANSI X9.62, BSI TR-03111) over a hash that the caller computed, with
 * the domain parameters of the signer's curve. The signature comes either as the DER sequence of
 * the two integers r and s (X9.62 form) or as r and s themselves (plain form, r || s). As
 * {@link SigResultHolder} it judges the key size: keys below 192 bits are not suitable after 2010,
 * below 224 bits not after 2015, and below 250 bits not after 2022.
 */
public class EcSignatureVerifier extends SigResultHolder {

    /**
     * Month 11 is December in GregorianCalendar; the times use the default time zone.
     */
    private static final Date END_OF_2010 = new GregorianCalendar(2010, 11, 31, 23, 59, 59).getTime();
    private static final Date END_OF_2015 = new GregorianCalendar(2015, 11, 31, 23, 59, 59).getTime();
    private static final Date END_OF_2022 = new GregorianCalendar(2022, 11, 31, 23, 59, 59).getTime();

    private final EcKeyParams params;

    /**
     * @param params the domain parameters of the curve of the signer's key
     */
    public EcSignatureVerifier(EcKeyParams params) {
        this.params = params;
    }

    /**
     * @param keyBits   the bit length of the order of the curve (the signature length)
     * @param fieldBits the bit length of the field; used when keyBits is not known
     */
    @Override
    public Date getExpirationDate(int keyBits, int fieldBits) {
        // The size of the order wins, and the field size is only the fallback. With neither size
        // known, the result is null.
        int bits = (keyBits > 0) ? keyBits : fieldBits;
        if (bits <= 0) {
            return null;
        }
        // A 256-bit order gives null, meaning no expiry. A 224-bit one gives END_OF_2022 and a
        // 192-bit one END_OF_2015.
        if (bits < 192) {
            return END_OF_2010;
        } else if (bits < 224) {
            return END_OF_2015;
        } else if (bits < 250) {
            return END_OF_2022;
        }
        return null;
    }

    /**
     * Verifies a signature in X9.62 form: SEQUENCE { r INTEGER, s INTEGER }.
     *
     * @param signature the parsed signature
     * @param hash      the hash of the signed data
     * @param key       the public key of the signer
     * @return true if the signature is valid
     * @throws ParseException if the signature is not a sequence of two integers
     */
    public boolean verify(Asn1Sequence signature, byte[] hash, EcContentSigner key) throws ParseException {
        // Size and element types are checked before the casts below, so a malformed signature
        // becomes a ParseException rather than a ClassCastException.
        if (null == signature || signature.size() != 2
                || !(signature.getElement(0) instanceof AsnInteger) || !(signature.getElement(1) instanceof AsnInteger)) {
            throw new ParseException("An ECDSA signature must be a sequence of the two integers r and s.", 0);
        }
        return verify(((AsnInteger) signature.getElement(0)).getBigInteger(),
                ((AsnInteger) signature.getElement(1)).getBigInteger(), hash, key);
    }

    /** Same as {@link #verify(Asn1Sequence, byte[], EcContentSigner)}. */
    public boolean verifyX962(Asn1Sequence signature, byte[] hash, EcContentSigner key) throws ParseException {
        return verify(signature, hash, key);
    }

    /**
     * Verifies a signature given as its two integers r and s.
     *
     * @param r    the first half of the signature
     * @param s    the second half of the signature
     * @param hash the hash of the signed data
     * @param key  the public key of the signer
     * @return true if the signature is valid
     */
    public boolean verify(BigInteger r, BigInteger s, byte[] hash, EcContentSigner key) {
        if (null == r || null == s || null == hash || null == key || key.isInfinity()) {
            return false;
        }
        // Parameters given to the constructor take precedence over those of the key.
        EcKeyParams curve = (null != params) ? params : key.getDomainParameters();
        BigInteger n = curve.getOrder();
        // r and s must lie in [1, n-1]. This also keeps s invertible mod n.
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger e = hashToInteger(hash, n);
        BigInteger w = s.modInverse(n);
        BigInteger u1 = e.multiply(w).mod(n);
        BigInteger u2 = r.multiply(w).mod(n);
        // This computes u1·G + u2·Q. The signature holds when the point's x coordinate, reduced
        // mod n, equals r.
        EcContentSigner point = curve.getGenerator().multiply(u1).add(key.multiply(u2));
        if (point.isInfinity()) {
            return false;
        }
        return point.getX().mod(n).equals(r);
    }

    /** Same as {@link #verify(BigInteger, BigInteger, byte[], EcContentSigner)}. */
    public boolean verifyPlain(BigInteger r, BigInteger s, byte[] hash, EcContentSigner key) {
        return verify(r, s, hash, key);
    }

    /** Same as {@link #verify(BigInteger, BigInteger, byte[], EcContentSigner)}. */
    public boolean verifyRaw(BigInteger r, BigInteger s, byte[] hash, EcContentSigner key) {
        return verify(r, s, hash, key);
    }

    /**
     * The hash as an integer, cut to the bit length of the order n (its leftmost bits).
     */
    private static BigInteger hashToInteger(byte[] hash, BigInteger n) {
        BigInteger e = new BigInteger(1, hash);
        // Counts whole bytes of the hash. For example, a 384-bit hash on a 256-bit order drops its
        // low 128 bits, while a 512-bit hash on a 521-bit order is used whole.
        int excess = hash.length * 8 - n.bitLength();
        return (excess > 0) ? e.shiftRight(excess) : e;
    }

    /**
     * Converts a plain signature (r || s, two halves of equal length) to the X9.62 form, the DER
     * encoded sequence of the two integers.
     *
     * @param plainSignature the plain signature
     * @return the DER encoding of SEQUENCE { r INTEGER, s INTEGER }
     * @throws ParseException if the signature cannot be split into two halves
     */
    public static byte[] toX962(byte[] plainSignature) throws ParseException {
        // An empty or odd-length input cannot be split into r and s.
        if (null == plainSignature || plainSignature.length == 0 || plainSignature.length % 2 != 0) {
            throw new ParseException("A plain ECDSA signature must consist of two halves of equal length.", 0);
        }
        int half = plainSignature.length / 2;
        byte[] r = new byte[half];
        byte[] s = new byte[half];
        System.arraycopy(plainSignature, 0, r, 0, half);
        System.arraycopy(plainSignature, half, s, 0, half);
        Asn1Sequence sequence = new Asn1Sequence(true);
        // The halves are read as unsigned, so a high first bit never makes r or s negative.
        sequence.addElement(new AsnInteger(new BigInteger(1, r)));
        sequence.addElement(new AsnInteger(new BigInteger(1, s)));
        return sequence.getEncoded();
    }
}
