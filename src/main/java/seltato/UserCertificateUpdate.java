package seltato;

import java.io.Serializable;

/**
 * The request to store a certificate issued for a user: the user, the certificate (DER), its key
 * usage (1: authentication), whether the change is logged, and whether the user sees the
 * certificate in his certificate list.
 */
public class UserCertificateUpdate implements Serializable {

    private static final long serialVersionUID = 5261838730265906071L;

    private Integer userIdId;
    /**
     * Stored as given, not copied.
     */
    private byte[] certificate;
    /**
     * Null until set.
     */
    private Integer keyUsage;
    /**
     * False by default, so the change is logged unless this is set.
     */
    private boolean noLog;
    /**
     * False by default, so the user does not see the certificate unless this is set.
     */
    private boolean certView;

    public Integer getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Integer userIdId) {
        this.userIdId = userIdId;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public Integer getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(Integer keyUsage) {
        this.keyUsage = keyUsage;
    }

    public boolean isNoLog() {
        return noLog;
    }

    public void setNoLog(boolean noLog) {
        this.noLog = noLog;
    }

    public boolean isCertView() {
        return certView;
    }

    public void setCertView(boolean certView) {
        this.certView = certView;
    }
}
