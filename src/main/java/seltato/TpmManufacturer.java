package seltato;

/**
 * The TPM vendors of the TCG TPM Vendor ID Registry, by the code that TPM attestation
 * certificates carry in the TPM manufacturer attribute (OID 2.23.133.2.1) of their subject
 * alternative name, for example "id:494E5443" for Intel.
 */
public enum TpmManufacturer {
    /**
     * Each id has exactly eight hex digits in upper case; fromCode compares them without regard to
     * case.
     */
    AMD("414D4400"),
    ATMEL("41544D4C"),
    BROADCOM("4252434D"),
    CISCO("4353434F"),
    FLYSLICE("464C5953"),
    ROCKCHIP("524F4343"),
    GOOGLE("474F4F47"),
    HPE("48504500"),
    HUAWEI("48495349"),
    IBM("49424D00"),
    INFINEON("49465800"),
    INTEL("494E5443"),
    LENOVO("4C454E00"),
    MICROSOFT("4D534654"),
    NATIONAL_SEMICONDUCTOR("4E534D20"),
    NATIONZ("4E545A00"),
    NUVOTON("4E544300"),
    QUALCOMM("51434F4D"),
    SAMSUNG("534D534E"),
    SINOSUN("534E5300"),
    SMSC("534D5343"),
    ST_MICROELECTRONICS("53544D20"),
    TEXAS_INSTRUMENTS("54584E00"),
    WINBOND("57454300");

    private final String hexId;

    TpmManufacturer(String hexId) {
        this.hexId = hexId;
    }

    /** The vendor id as eight hex digits, for example "494E5443". */
    public String getHexId() {
        return hexId;
    }

    /** The code as written in certificates, for example "id:494E5443". */
    public String getCode() {
        return "id:" + hexId;
    }

    /**
     * The vendor of a code such as "id:494E5443" (the prefix and the case of the hex digits do not
     * matter); null for an unknown code.
     */
    public static TpmManufacturer fromCode(String code) {
        if (code == null) {
            return null;
        }
        // Surrounding white space in a certificate value does not prevent a match.
        String hex = code.trim();
        // "ID:" is accepted as well. The prefix is optional, so a bare "494e5443" matches too.
        if (hex.regionMatches(true, 0, "id:", 0, 3)) {
            hex = hex.substring(3);
        }
        // An unknown, empty or malformed id gives null, which callers must handle.
        for (TpmManufacturer manufacturer : values()) {
            if (manufacturer.hexId.equalsIgnoreCase(hex)) {
                return manufacturer;
            }
        }
        return null;
    }
}
