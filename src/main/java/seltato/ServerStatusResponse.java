package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * The answer to a server status request: the databases at fault, whether user certificates are
 * stored, the build of the server and whether it runs in trial mode.
 */
public class ServerStatusResponse extends SecPKIResponse {
    /**
     * Changing this number breaks deserialisation of responses serialised with the old value.
     */
    private static final long serialVersionUID = 100018L;

    /**
     * Both arrays stay null unless set, so readers must check for null rather than expect an empty
     * array.
     */
    private PersonRecord[] invalidCredentialDbs;
    private PersonRecord[] emptyDbs;
    /**
     * False by default, so an error response reports no user certificates and no trial mode.
     */
    private boolean hasUserCertificates;
    private String buildLabel;
    private boolean trialMode;

    /**
     * @return the databases that refused the configured user name or password; null when none did
     */
    public PersonRecord[] getInvalidCredentialDbs() {
        return invalidCredentialDbs;
    }

    public void setInvalidCredentialDbs(PersonRecord[] invalidCredentialDbs) {
        this.invalidCredentialDbs = invalidCredentialDbs;
    }

    /**
     * @return the databases without tables; null when none is empty (or the credential check failed)
     */
    public PersonRecord[] getEmptyDbs() {
        return emptyDbs;
    }

    public void setEmptyDbs(PersonRecord[] emptyDbs) {
        this.emptyDbs = emptyDbs;
    }

    public boolean isHasUserCertificates() {
        return hasUserCertificates;
    }

    public void setHasUserCertificates(boolean hasUserCertificates) {
        this.hasUserCertificates = hasUserCertificates;
    }

    public String getBuildLabel() {
        return buildLabel;
    }

    public void setBuildLabel(String buildLabel) {
        this.buildLabel = buildLabel;
    }

    public boolean isTrialMode() {
        return trialMode;
    }

    public void setTrialMode(boolean trialMode) {
        this.trialMode = trialMode;
    }
}
