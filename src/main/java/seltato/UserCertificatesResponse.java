/*
 * A SecPKIResponse that carries user certificates, a user id and a finished flag. These start as
 * null, null and false and are filled through the setters and markFinished.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

public class UserCertificatesResponse extends SecPKIResponse {

    private static final long serialVersionUID = 20200522001L;

    private UserCertificate[] userCertificates;

    private UserId userId;

    private boolean finished;

    public UserCertificatesResponse() {
    }

    public UserCertificatesResponse(int statusCode,
                                        String statusMessage) {
        super(statusCode, statusMessage);
    }

    public void setUserCertificates(UserCertificate[] userCertificates) {
        this.userCertificates = userCertificates;
    }

    public UserCertificate[] getUserCertificates() {
        return userCertificates;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    public UserId getUserId() {
        return userId;
    }

    /**
     * One-way: this class offers no way to clear finished or to read it back.
     */
    public void markFinished() {
        finished = true;
    }
}
