package seltato;

/**
 * The revocation states a search for certificates and OCSP responses asks for: an OCSP
 * certificate status, revoked by a CRL or an OCSP response, revoked in a CRL, or not listed in a
 * CRL. The three revocation states cannot be answered by the database query; the rows found are
 * checked one by one afterwards.
 */
public class RevocationFilter {

    /**
     * Null means any status; a Long rather than a long so that "any" can be told apart from a
     * status value.
     */
    private final Long ocspCertStatus;
    private final boolean revokedInCrlOrOcsp;
    private final boolean revokedInCrl;
    private final boolean notListedInCrl;

    /**
     * @param ocspCertStatus     the OCSP certificate status asked for, or null for any
     * @param revokedInCrlOrOcsp only certificates revoked according to a CRL or an OCSP response
     * @param revokedInCrl       only certificates revoked according to a CRL
     * @param notListedInCrl     only certificates that no CRL lists
     */
    public RevocationFilter(Long ocspCertStatus, boolean revokedInCrlOrOcsp, boolean revokedInCrl, boolean notListedInCrl) {
        this.ocspCertStatus = ocspCertStatus;
        this.revokedInCrlOrOcsp = revokedInCrlOrOcsp;
        this.revokedInCrl = revokedInCrl;
        this.notListedInCrl = notListedInCrl;
    }

    public Long getOcspCertStatus() {
        return ocspCertStatus;
    }

    public boolean isRevokedInCrlOrOcsp() {
        return revokedInCrlOrOcsp;
    }

    public boolean isRevokedInCrl() {
        return revokedInCrl;
    }

    public boolean isNotListedInCrl() {
        return notListedInCrl;
    }

    /**
     * Whether each row found has to be checked for its revocation after the query.
     */
    public boolean needsRevocationCheck() {
        // The OCSP certificate status is left out here because the query answers it; only the
        // three flags need each row checked after the query.
        return revokedInCrlOrOcsp || revokedInCrl || notListedInCrl;
    }
}
