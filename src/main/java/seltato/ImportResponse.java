package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ImportResponse extends SecPKIResponse {

    /**
     * A fixed UID keeps serialized import responses compatible between both ends.
     */
    private static final long serialVersionUID = 100005L;

    public ImportResponse() {
    }

    public ImportResponse(int statusCode,
                          String statusMessage) {
        super(statusCode, statusMessage);
    }
}
