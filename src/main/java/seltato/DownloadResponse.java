/*
 * Carries only the superclass's status; the second constructor passes the code and message
 * straight to SecPKIResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class DownloadResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100001L;

    public DownloadResponse() {
    }

    public DownloadResponse(int statusCode,
                            String statusMessage) {
        super(statusCode, statusMessage);
    }
}
