/*
 * A SecPKIResponse without fields of its own; the two-argument constructor passes the code and
 * message on.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ProfileResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    public ProfileResponse() {
    }

    public ProfileResponse(int statusCode,
                            String statusMessage) {
        super(statusCode, statusMessage);
    }
}
