/*
 * A SecPKIResponse without extra fields; the status code and message are kept by the superclass.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class UploadResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    public UploadResponse() {
    }

    public UploadResponse(int statusCode,
                          String statusMessage) {
        super(statusCode, statusMessage);
    }

}
