package seltato;

/**
 * The algorithm identifiers of TPM 2.0 (TPM_ALG_ID, TPM 2.0 Library Part 2), as they appear in
 * the public area and the attested name of a TPM attestation.
 */
public enum TpmAlgorithm {
    TPM_ALG_ERROR(0x0000),
    TPM_ALG_RSA(0x0001),
    TPM_ALG_SHA1(0x0004),
    TPM_ALG_HMAC(0x0005),
    TPM_ALG_AES(0x0006),
    TPM_ALG_MGF1(0x0007),
    TPM_ALG_KEYEDHASH(0x0008),
    TPM_ALG_XOR(0x000A),
    TPM_ALG_SHA256(0x000B),
    TPM_ALG_SHA384(0x000C),
    TPM_ALG_SHA512(0x000D),
    /**
     * TPM_ALG_NULL marks an absent algorithm, such as no symmetric scheme. TpmPublicArea compares
     * against the same value 0x0010.
     */
    TPM_ALG_NULL(0x0010),
    TPM_ALG_SM3_256(0x0012),
    TPM_ALG_SM4(0x0013),
    TPM_ALG_RSASSA(0x0014),
    TPM_ALG_RSAES(0x0015),
    TPM_ALG_RSAPSS(0x0016),
    TPM_ALG_OAEP(0x0017),
    TPM_ALG_ECDSA(0x0018),
    TPM_ALG_ECDH(0x0019),
    TPM_ALG_ECDAA(0x001A),
    TPM_ALG_SM2(0x001B),
    TPM_ALG_ECSCHNORR(0x001C),
    TPM_ALG_ECMQV(0x001D),
    TPM_ALG_KDF1_SP800_56A(0x0020),
    TPM_ALG_KDF2(0x0021),
    TPM_ALG_KDF1_SP800_108(0x0022),
    TPM_ALG_ECC(0x0023),
    TPM_ALG_SYMCIPHER(0x0025),
    TPM_ALG_CAMELLIA(0x0026),
    TPM_ALG_CTR(0x0040),
    TPM_ALG_OFB(0x0041),
    TPM_ALG_CBC(0x0042),
    TPM_ALG_CFB(0x0043),
    TPM_ALG_ECB(0x0044);

    private final int value;

    TpmAlgorithm(int value) {
        this.value = value;
    }

    /**
     * The 16 bit identifier of the algorithm.
     */
    public int getValue() {
        return value;
    }

    /**
     * A new digest of this hash algorithm (the name algorithm of a TPM object).
     *
     * @throws IllegalArgumentException if this is not a supported hash algorithm
     */
    public Digest createDigest() {
        // Only the four SHA algorithms give a digest. TPM_ALG_SM3_256, though a hash algorithm of
        // the TPM, falls to the exception.
        switch (this) {
            case TPM_ALG_SHA1:
                return new Sha1Digest();
            case TPM_ALG_SHA256:
                return new Sha256Digest();
            case TPM_ALG_SHA384:
                // The class names follow the algorithm lists: Sha384Digest computes SHA-384.
                return new Sha384Digest();
            case TPM_ALG_SHA512:
                // Sha512Digest computes SHA-512.
                return new Sha512Digest();
            default:
                throw new IllegalArgumentException("The TPM algorithm " + this + " is not a supported hash algorithm.");
        }
    }

    /**
     * The algorithm of the identifier, or null when the identifier is not known.
     */
    public static TpmAlgorithm fromValue(int value) {
        // An identifier read from TPM data that is not in this list gives null, so callers check
        // for null before using the algorithm.
        for (TpmAlgorithm algorithm : values()) {
            if (algorithm.value == value) {
                return algorithm;
            }
        }
        return null;
    }
}
