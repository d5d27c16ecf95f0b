/*
 * A SecPKIResponse with no state of its own; the status code and message go to the superclass.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class CertificateListResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100004L;

    public CertificateListResponse() {
    }

    public CertificateListResponse(int statusCode,
                             String statusMessage) {
        super(statusCode, statusMessage);
    }
}
