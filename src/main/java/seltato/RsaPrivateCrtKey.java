/*
 * Holds an RSA private key in Chinese-remainder form. The constructor derives the modulus, the CRT
 * coefficient and the two reduced exponents from e, d, p and q. decryptRaw uses them to compute
 * c^d mod n as two half-size exponentiations joined by Garner's formula. decryptBytes wraps
 * decryptRaw for unsigned byte arrays, and matchesKeyInfo checks a certificate's modulus and
 * exponent against this key.
 */
package seltato;

import java.io.Serializable;
import java.math.BigInteger;

public final class RsaPrivateCrtKey implements Serializable, Comparable<RsaPrivateCrtKey>, KeyEntry {

    // Implements Comparable<RsaPrivateCrtKey>.
    // The compareTo() method is incompatible with equals().
    @Override
    public int compareTo(RsaPrivateCrtKey other) {
        // Orders by modulus first, then by public exponent, with a null exponent sorting before
        // any non-null one; the private parts never take part in the ordering.
        int diff = modulus.compareTo(other.modulus);
        if (diff != 0) {
            return diff;
        }
        if (publicExponent == null || other.publicExponent == null) {
            return publicExponent == null ? (other.publicExponent == null ? 0 : -1) : 1;
        }
        return publicExponent.compareTo(other.publicExponent);
    }

    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;

    /**
     * The modulus is always p*q, while e is stored unchecked and may be null, a case compareTo
     * allows for.
     */
    public RsaPrivateCrtKey(BigInteger e, BigInteger d, BigInteger p, BigInteger q) {
        this.publicExponent = e;
        this.modulus = p.multiply(q);
        this.privateExponent = d;
        this.primeP = p;
        this.primeQ = q;

        try {
            // This is q^-1 mod p; it fails when q has no inverse mod p, for example when p equals
            // q, and the failure is rethrown as IllegalArgumentException.
            this.crtCoefficient = q.modInverse(p);
        } catch (ArithmeticException ex) {
            IllegalArgumentException e2 = new IllegalArgumentException("gcd(q, p) != 1: " + ex.getMessage());
            e2.initCause(ex);
            throw e2;
        }
        // Reducing d mod p-1 and mod q-1 gives the smaller exponents used for the two half-size
        // exponentiations in decryptRaw.
        this.primeExponentP = d.mod(p.subtract(BigInteger.ONE));
        this.primeExponentQ = d.mod(q.subtract(BigInteger.ONE));
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public BigInteger getPrimeP() {
        return primeP;
    }

    public BigInteger getPrimeQ() {
        return primeQ;
    }

    public BigInteger getPrimeExponentP() {
        return primeExponentP;
    }

    public BigInteger getPrimeExponentQ() {
        return primeExponentQ;
    }

    public BigInteger getCrtCoefficient() {
        return crtCoefficient;
    }

    //c^d mod n
    public BigInteger decryptRaw(BigInteger c) {
        BigInteger cp = c.mod(primeP);
        BigInteger cq = c.mod(primeQ);
        BigInteger dp = cp.modPow(primeExponentP, primeP);
        BigInteger dq = cq.modPow(primeExponentQ, primeQ);
        // h is reduced mod n rather than mod p; the extra multiple of p becomes a multiple of n
        // once multiplied by q, so the final mod n still gives the one value congruent to dp mod p
        // and dq mod q.
        BigInteger h = dp.subtract(dq).multiply(crtCoefficient).mod(modulus);
        return dq.add(primeQ.multiply(h)).mod(getModulus());
    }

    public byte[] decryptBytes(byte[] data) {
        BigInteger d = decryptRaw(new BigInteger(1, data));
        // The output takes the modulus's byte length, e.g. a 2048-bit modulus gives 256 bytes,
        // while toByteArray may be shorter or carry an extra sign byte.
        int outputLength = (modulus.bitLength() + 7) / 8;
        try {
            return ByteUtils.toFixedLength(d.toByteArray(), outputLength);
        } catch (Exception e) {
            throw new IllegalArgumentException("Modulus too short: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean matchesKeyInfo(X509CertImpl cert) {
        byte[] rsaModulus = cert.getRsaModulus();
        if (rsaModulus == null) {
            return false;
        }
        // The certificate bytes are read as unsigned, matching the non-negative modulus held here.
        BigInteger certModulus = new BigInteger(1, rsaModulus);
        if (!modulus.equals(certModulus)) {
            return false;
        }
        byte[] entityPublicExponent = cert.getPublicExponent();
        BigInteger certPublicExponent = new BigInteger(1, entityPublicExponent);
        return publicExponent.equals(certPublicExponent);
    }

}
