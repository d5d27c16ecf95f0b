/*
 * A SecPKIResponse adding no state; the status code and message go to the superclass constructor.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class OrgListResponse2 extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    public OrgListResponse2() {
    }

    public OrgListResponse2(int statusCode,
                        String statusMessage) {
        super(statusCode, statusMessage);
    }
}
