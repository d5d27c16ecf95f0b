package seltato;

/**
 * The structure tags of TPM 2.0 attestation data (TPM_ST, TPM 2.0 Library Part 2): the tag at the
 * start of a TPMS_ATTEST tells what the TPM attests.
 */
public enum TpmStructureType {
    TPM_ST_ATTEST_NV(0x8014),
    TPM_ST_ATTEST_COMMAND_AUDIT(0x8015),
    TPM_ST_ATTEST_SESSION_AUDIT(0x8016),
    TPM_ST_ATTEST_CERTIFY(0x8017),
    TPM_ST_ATTEST_QUOTE(0x8018),
    TPM_ST_ATTEST_TIME(0x8019),
    TPM_ST_ATTEST_CREATION(0x801A),
    TPM_ST_ATTEST_NV_DIGEST(0x801C);

    private final int value;

    TpmStructureType(int value) {
        this.value = value;
    }

    /**
     * The 16 bit tag.
     */
    public int getValue() {
        // An int from 0x8014 to 0x801C, comparable with a value read as unsigned 16 bits.
        return value;
    }

    /**
     * The structure type of the tag, or null when the tag is not known.
     */
    public static TpmStructureType fromValue(int value) {
        // An unknown tag gives null rather than an exception, so the caller decides how to reject
        // the attestation.
        for (TpmStructureType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
