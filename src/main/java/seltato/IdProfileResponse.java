/*
 * A SecPKIResponse adding no fields; its status code and message are kept by the superclass.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class IdProfileResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100006L;

    public IdProfileResponse() {
    }

    public IdProfileResponse(int statusCode,
                        String statusMessage) {
        super(statusCode, statusMessage);
    }
}
