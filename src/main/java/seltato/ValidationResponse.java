/*
 * Status-only SecPKIResponse; the two-argument constructor hands the code and message to the
 * superclass.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ValidationResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    public ValidationResponse() {
    }

    public ValidationResponse(int statusCode,
                              String statusMessage) {
        super(statusCode, statusMessage);
    }
}
