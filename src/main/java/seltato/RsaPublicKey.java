/*
 * Holds an RSA public key as a modulus and public exponent; the constructor rejects either being
 * null, and no setter changes them afterwards.
 */
package seltato;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class RsaPublicKey implements Serializable {
    private BigInteger modulus;
    private BigInteger publicExponent;

    public RsaPublicKey(@NotNull BigInteger n, @NotNull BigInteger e) {
        this.modulus = Objects.requireNonNull(n, "n == null");
        this.publicExponent = Objects.requireNonNull(e, "e == null");
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }
}
