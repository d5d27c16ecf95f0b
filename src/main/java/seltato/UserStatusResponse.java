/*
 * A SecPKIResponse with no fields; the status and message go straight to the superclass.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class UserStatusResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    public UserStatusResponse() {
    }

    public UserStatusResponse(int status, String message) {
        super(status, message);
    }
}
