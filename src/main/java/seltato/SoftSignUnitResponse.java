/*
 * A SecPKIResponse with no own state; the two-argument constructor passes the code and message
 * upward.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class SoftSignUnitResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    public SoftSignUnitResponse() {
    }

    public SoftSignUnitResponse(int statusCode,
                                String statusMessage) {
        super(statusCode, statusMessage);
    }
}
