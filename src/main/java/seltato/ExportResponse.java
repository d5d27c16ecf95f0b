/*
 * A SecPKIResponse without extra fields; the status code and message are set through the
 * superclass constructor.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ExportResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    public ExportResponse() {
    }

    public ExportResponse(int statusCode,
                          String statusMessage) {
        super(statusCode, statusMessage);
    }

}
