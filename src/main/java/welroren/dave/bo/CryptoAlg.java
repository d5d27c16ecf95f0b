package welroren.dave.bo;

import java.util.Date;

import seltato.LookupException;
import seltato.Entity;

/**
 * A cryptographic algorithm (hash, signature, ...) given by its OID and, where it matters, its key
 * length in bits, with the dates up to which it is considered suitable: for new signatures, for
 * trust services and as evidence.
 */
public class CryptoAlg extends Entity {

    /**
     * Changing this value makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 20250101001L;

    private String oid;
    private Long keyLength;
    private Date validFrom;
    private Date validUntil;
    private Date toBeUsedUntil;
    private Date toBeUsedUntilTrSrv;
    private Date evidenceValueUntil;

    /**
     * "name" has no field in this class. A field added without its name here is left out of what
     * defAttributes() returns.
     */
    private static final String[] attributeNames = {"name", "oid", "keyLength", "validFrom", "validUntil", "toBeUsedUntil",
        "toBeUsedUntilTrSrv", "evidenceValueUntil"};

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LookupException {
        // Only the OID is required. The key length and every date may stay null.
        checkRequired("oid", oid);
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    /**
     * The key length in bits, or null where it does not matter (e.g. for hash algorithms).
     */
    public Long getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(Long keyLength) {
        this.keyLength = keyLength;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public Date getToBeUsedUntil() {
        return toBeUsedUntil;
    }

    public void setToBeUsedUntil(Date toBeUsedUntil) {
        this.toBeUsedUntil = toBeUsedUntil;
    }

    /**
     * Up to when the algorithm may be used by trust service providers.
     */
    public Date getToBeUsedUntilTrSrv() {
        return toBeUsedUntilTrSrv;
    }

    public void setToBeUsedUntilTrSrv(Date toBeUsedUntilTrSrv) {
        this.toBeUsedUntilTrSrv = toBeUsedUntilTrSrv;
    }

    public Date getEvidenceValueUntil() {
        return evidenceValueUntil;
    }

    public void setEvidenceValueUntil(Date evidenceValueUntil) {
        this.evidenceValueUntil = evidenceValueUntil;
    }

    /** The same as {@link #getKeyLength()}. */
    public Long getBits() {
        // This has no field of its own, so setKeyLength also changes what it returns. "bits" is
        // not in attributeNames.
        return keyLength;
    }

    /** The same as {@link #getEvidenceValueUntil()}. */
    public Date getEvidenceUntil() {
        // This reads the same field as getEvidenceValueUntil, so it has no setter and is not in
        // attributeNames.
        return evidenceValueUntil;
    }
}
