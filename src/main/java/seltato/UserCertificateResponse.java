package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserCertificate;

/**
 * The certificates found for a {@link UserCertificateRequest}; status 0 when there is at least one.
 */
public class UserCertificateResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100016L;

    /**
     * Null unless set, and always null in the error response built by UserCertificateRequest.
     */
    private List<UserCertificate> certificates;

    public List<UserCertificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<UserCertificate> certificates) {
        this.certificates = certificates;
    }
}
