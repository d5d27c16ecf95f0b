/*
 * Status-only SecPKIResponse; the two-argument constructor hands the code and message to the
 * superclass.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class HashTreeResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100004L;

    public HashTreeResponse() {
    }

    public HashTreeResponse(int statusCode,
                            String statusMessage) {
        super(statusCode, statusMessage);
    }
}
