package seltato;

import java.util.Date;

/**
 * The outcome of checking a certificate of a sign unit: the certificate (DER), the revocation
 * response (OCSP) that was read for it, a short description, whether it is a CA certificate, the
 * revocation state and the date up to which that state holds (or the revocation date).
 * <p>
 * States: 1 no check needed (CA), 2 check pending, 3 good, 4 revoked, 5 CRL checked, 6 CRL
 * without next update, 7 check disabled.
 */
public class CertificateInfo {

    private final Date date;
    private final byte[] certBytes;
    private final byte[] revocationResponse;
    private final String description;
    private final boolean ca;
    private final int status;

    public CertificateInfo(Date date, byte[] certBytes, byte[] revocationResponse, String description, boolean ca, int status) {
        // The arrays are kept as given, not copied, and the getters hand out the same arrays, so a
        // change on either side shows through.
        this.date = date;
        this.certBytes = certBytes;
        this.revocationResponse = revocationResponse;
        this.description = description;
        this.ca = ca;
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    public byte[] getCertBytes() {
        return certBytes;
    }

    public byte[] getRevocationResponse() {
        return revocationResponse;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCa() {
        return ca;
    }

    public int getStatus() {
        return status;
    }

    /** Same as {@link #getStatus()}. */
    public int getRevocationState() {
        // Another name for getStatus; both read the one field.
        return status;
    }

    @Override
    public String toString() {
        // The date is left out when null; the certificate and response bytes are never printed.
        return "CertificateInfo[" + description + ", status " + status + (date == null ? "" : ", " + date) + "]";
    }
}
