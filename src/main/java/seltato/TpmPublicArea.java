package seltato;

/**
 * The public area of a TPM key (TPMT_PUBLIC, TPM 2.0 Part 2, 12.2.4) as given in the "pubArea"
 * of a WebAuthn TPM attestation: the key type, name algorithm, attributes, key parameters and the
 * unique field with the public key (the RSA modulus, or the EC point as x followed by y).
 */
public class TpmPublicArea {

    private static final int TPM_ALG_NULL = 0x0010;

    private final int typeValue;
    private final TpmAlgorithm type;
    private final TpmAlgorithm nameAlg;
    private final long objectAttributes;
    private final byte[] authPolicy;
    private int keyBits;
    /**
     * Only the RSA or the ECC branch sets these fields, so the others stay 0.
     */
    private long exponent;
    private int curveId;
    private final byte[] unique;

    /**
     * @throws IllegalArgumentException if the data is no complete public area of an RSA or ECC key
     */
    public TpmPublicArea(byte[] data) {
        try {
            int offset = 0;
            // The fields are read big-endian in TPMT_PUBLIC order. Each read moves offset by its
            // size, so these steps must keep the order of the structure.
            typeValue = ByteUtils.readUint16(data, offset); offset += 2;
            type = TpmAlgorithm.fromValue(typeValue);
            nameAlg = TpmAlgorithm.fromValue(ByteUtils.readUint16(data, offset)); offset += 2;
            objectAttributes = ByteUtils.readUint32(data, offset); offset += 4;
            int policyLen = ByteUtils.readUint16(data, offset); offset += 2;
            // copy checks the bounds, since a length taken from the data may point past its end.
            authPolicy = copy(data, offset, policyLen); offset += policyLen;

            // symmetric: algorithm, and key bits and mode unless it is TPM_ALG_NULL
            int symmetric = ByteUtils.readUint16(data, offset); offset += 2;
            // A symmetric algorithm other than TPM_ALG_NULL is followed by key bits and mode, two
            // bytes each, which are skipped.
            if (symmetric != TPM_ALG_NULL) {
                offset += 4;
            }
            // scheme: algorithm, and its hash algorithm unless it is TPM_ALG_NULL
            int scheme = ByteUtils.readUint16(data, offset); offset += 2;
            // The hash algorithm of the scheme, two bytes, follows only a scheme other than
            // TPM_ALG_NULL.
            if (scheme != TPM_ALG_NULL) {
                offset += 2;
            }
            if (type == TpmAlgorithm.TPM_ALG_RSA) {
                keyBits = ByteUtils.readUint16(data, offset); offset += 2;
                exponent = ByteUtils.readUint32(data, offset); offset += 4;
                int modulusLen = ByteUtils.readUint16(data, offset); offset += 2;
                unique = copy(data, offset, modulusLen); offset += modulusLen;
            } else if (type == TpmAlgorithm.TPM_ALG_ECC) {
                curveId = ByteUtils.readUint16(data, offset); offset += 2;
                int kdf = ByteUtils.readUint16(data, offset); offset += 2;
                // The hash of the KDF, two bytes, follows only a KDF other than TPM_ALG_NULL.
                if (kdf != TPM_ALG_NULL) {
                    offset += 2;
                }
                int xLen = ByteUtils.readUint16(data, offset); offset += 2;
                byte[] x = copy(data, offset, xLen); offset += xLen;
                int yLen = ByteUtils.readUint16(data, offset); offset += 2;
                byte[] y = copy(data, offset, yLen); offset += yLen;
                // The two coordinates are joined without their length fields, so a P-256 key gives
                // 32 + 32 = 64 bytes.
                unique = new byte[xLen + yLen];
                System.arraycopy(x, 0, unique, 0, xLen);
                System.arraycopy(y, 0, unique, xLen, yLen);
            } else {
                throw new IllegalArgumentException("Can't verify attStmt because the pubArea type " + typeValue + " is neither RSA nor ECC");
            }
            // Trailing bytes also reject the area; the parsed structure must be the whole of the
            // data.
            if (offset != data.length) {
                throw new IllegalArgumentException("Can't verify attStmt because the pubArea length (" + data.length
                        + ") doesn't match the expected length (" + offset + ")");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A read past the end anywhere above ends up here.
            throw new IllegalArgumentException("Can't verify attStmt because the pubArea is too short", e);
        }
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        // Each length is at most 65535, so the sum cannot overflow int.
        if (offset + length > data.length) {
            throw new ArrayIndexOutOfBoundsException(offset + length);
        }
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    /** The key type, TPM_ALG_RSA or TPM_ALG_ECC. */
    public TpmAlgorithm getType() {
        return type;
    }

    /** The hash algorithm of the name of the key. */
    public TpmAlgorithm getNameAlg() {
        return nameAlg;
    }

    public long getObjectAttributes() {
        return objectAttributes;
    }

    public byte[] getAuthPolicy() {
        return authPolicy;
    }

    /** The size of an RSA key in bits; 0 for an EC key. */
    public int getKeyBits() {
        return keyBits;
    }

    /** The RSA public exponent; 0 stands for the default 65537. */
    public long getExponent() {
        return exponent == 0 ? 65537L : exponent;
    }

    /** The TPM curve id of an EC key (3 = NIST P-256); 0 for an RSA key. */
    public int getCurveId() {
        return curveId;
    }

    /** The RSA modulus, or the EC point as x coordinate followed by the y coordinate. */
    public byte[] getUnique() {
        return unique;
    }
}
