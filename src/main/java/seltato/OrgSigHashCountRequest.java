package seltato;

import java.util.Date;

/**
 * Request to count the hashes an organisation put into the hash archive in a period, optionally
 * with the number of signatures.
 */
public class OrgSigHashCountRequest extends TransferObject {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Date fromDate;
    private Date toDate;
    /**
     * Boxed, so it can be unset. Readers go through isIncludeSignatures, which maps null to false.
     */
    private Boolean includeSignatures;

    public OrgSigHashCountRequest() {
    }

    public OrgSigHashCountRequest(Long orgId, Date fromDate, Date toDate, Boolean includeSignatures) {
        this.orgId = orgId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.includeSignatures = includeSignatures;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /** True only for an explicit true. */
    public boolean isIncludeSignatures() {
        // Comparing with Boolean.TRUE avoids the NullPointerException that unboxing a null value
        // would throw.
        return Boolean.TRUE.equals(includeSignatures);
    }

    public void setIncludeSignatures(Boolean includeSignatures) {
        this.includeSignatures = includeSignatures;
    }
}
