/*
 * Status-only SecPKIResponse; the second constructor forwards the status code and message to
 * SecPKIResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class SignatureUnitResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    public SignatureUnitResponse() {
    }

    public SignatureUnitResponse(int statusCode,
                                 String statusMessage) {
        super(statusCode, statusMessage);
    }
}
