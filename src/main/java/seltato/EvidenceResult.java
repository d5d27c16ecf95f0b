package seltato;

/**
 * The evidence record of one archive object in a TR-ESOR ArchiveEvidenceResponse, with its result codes; the record is the base64 of its ASN.1 encoding.
 */
public class EvidenceResult {

    private final String aoid;
    private final String versionId;
    private final int resultCode;
    /**
     * An Integer unlike resultCode, so it may be null and must be checked before unboxing.
     */
    private final Integer minorResultCode;
    private final String message;
    /**
     * Base64 text, not raw bytes: decode it before parsing the ASN.1 structure.
     */
    private final String asn1EvidenceRecord;

    public EvidenceResult(String aoid, String versionId, int resultCode, Integer minorResultCode, String message, String asn1EvidenceRecord) {
        this.aoid = aoid;
        this.versionId = versionId;
        this.resultCode = resultCode;
        this.minorResultCode = minorResultCode;
        this.message = message;
        this.asn1EvidenceRecord = asn1EvidenceRecord;
    }

    public String getAoid() {
        return aoid;
    }

    public String getVersionId() {
        return versionId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Integer getMinorResultCode() {
        return minorResultCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAsn1EvidenceRecord() {
        return asn1EvidenceRecord;
    }
}
