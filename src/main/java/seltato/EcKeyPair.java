package seltato;

import java.math.BigInteger;

/**
 * An elliptic curve key pair: the private value d and the public point dG.
 */
public class EcKeyPair {

    private final EcKeyParams params;
    private final BigInteger privateKey;
    private final EcContentSigner publicKey;

    /**
     * Holds the values as passed. generateKeyPair in EcKeyParams builds pairs whose d lies in [1,
     * n-1] and whose point is not infinity.
     */
    public EcKeyPair(EcKeyParams params, BigInteger privateKey, EcContentSigner publicKey) {
        this.params = params;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public EcKeyParams getDomainParameters() {
        return params;
    }

    public BigInteger getPrivateKey() {
        return privateKey;
    }

    public EcContentSigner getPublicKey() {
        return publicKey;
    }
}
