/*
 * A SecPKIResponse adding nothing; the status code and message are handed to the superclass
 * constructor.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class SignatureResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100004L;

    public SignatureResponse() {
    }

    public SignatureResponse(int statusCode,
                             String statusMessage) {
        super(statusCode, statusMessage);
    }
}
