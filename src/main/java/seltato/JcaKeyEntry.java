package seltato;

import java.math.BigInteger;

/**
 * An RSA private key read from a key store of the Java platform (e.g. a PKCS#12 file), in the
 * program's own key form.
 */
public class JcaKeyEntry extends RsaPrivateKey implements KeyEntry {

    public JcaKeyEntry(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger prime1, BigInteger prime2,
            BigInteger exponent1, BigInteger exponent2, BigInteger coefficient) {
        super(modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2, coefficient);
    }

    /**
     * Null until setLabel is called.
     */
    private String label;

    /**
     * @return The name of the key in its key store (the alias of its entry), or null.
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return The key in CRT form.
     */
    public RsaPrivateCrtKey toCrtKey() {
        // Built from the two exponents and the two primes only; the stored modulus and CRT values
        // are not passed on.
        return new RsaPrivateCrtKey(getPublicExponent(), getPrivateExponent(), getPrime1(), getPrime2());
    }

    @Override
    public boolean matchesKeyInfo(X509CertImpl cert) {
        // Matching goes through that CRT form, so it rests on the same four values.
        return toCrtKey().matchesKeyInfo(cert);
    }
}
