package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ImportResponse extends SecPKIResponse {

    /**
     * A fixed UID keeps serialized import responses compatible between both ends.
     */
    private static final long serialVersionUID = 100005L;

    /** True if a certificate belongs to a trust center the database does not have. */
    private boolean missingTrustCenter;

    /** True if some certificates were already in the database. */
    private boolean alreadyPresent;

    public ImportResponse() {
    }

    public ImportResponse(int statusCode,
                          String statusMessage) {
        super(statusCode, statusMessage);
    }

    public boolean isMissingTrustCenter() {
        return missingTrustCenter;
    }

    public void setMissingTrustCenter(boolean missingTrustCenter) {
        this.missingTrustCenter = missingTrustCenter;
    }

    public boolean isAlreadyPresent() {
        return alreadyPresent;
    }

    public void setAlreadyPresent(boolean alreadyPresent) {
        this.alreadyPresent = alreadyPresent;
    }
}
