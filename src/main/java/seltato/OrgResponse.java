/*
 * A SecPKIResponse that exposes an Org through getOrg. No code in this class assigns org, so it is
 * null for objects built by either constructor.
 */
package seltato;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIResponse;

public class OrgResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    private Org org;

    public OrgResponse() {
    }

    public OrgResponse(int statusCode,
                             String statusMessage) {
        super(statusCode, statusMessage);
    }

    public Org getOrg() {
        return org;
    }
}
