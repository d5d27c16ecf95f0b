package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserCertificate;

/**
 * Asks for the certificates of a given type (e.g. attribute certificates) that belong to the
 * users holding the given certificate.
 */
public class UserCertificateRequest extends SecPKIRequest {

    /**
     * Changing this value breaks deserializing instances written with the old one.
     */
    private static final long serialVersionUID = 100015L;

    /** The certificate whose holders are looked up. */
    private UserCertificate userCertificate;

    /** The certificate type of the certificates asked for. */
    private Integer targetCertTypeId;

    public UserCertificate getUserCertificate() {
        return userCertificate;
    }

    public void setUserCertificate(UserCertificate userCertificate) {
        this.userCertificate = userCertificate;
    }

    public Integer getTargetCertTypeId() {
        return targetCertTypeId;
    }

    public void setTargetCertTypeId(Integer targetCertTypeId) {
        this.targetCertTypeId = targetCertTypeId;
    }

    @Override
    public String getRequestName() {
        // The name of the server operation that answers this request. It must stay equal to that
        // operation's name.
        return "welroren.secappserver.pki.PKIUserSecAppServer.findTargetUserCertificates";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Errors come back as the same response type as results, with the certificate list left
        // null.
        UserCertificateResponse response = new UserCertificateResponse();
        response.setStatusCode(errorCode);
        response.setStatusMsg(errorMessage);
        return response;
    }
}
