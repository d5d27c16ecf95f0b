package seltato;

import java.io.Serializable;
import java.util.List;

/**
 * A batch of certificates to import, e.g. the certificates of a trusted CA as
 * {@link welroren.secpki.bo.TrustedCACerts} rows.
 */
public class CertificateBatch implements Serializable {

    private static final long serialVersionUID = 6120431987353902341L;

    /**
     * Elements are untyped, and the setter keeps the caller's list itself, so later changes to
     * that list show through.
     */
    private List<Object> certificates;

    public List<Object> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<Object> certificates) {
        this.certificates = certificates;
    }
}
