/*
 * A subclass of SecPKIResponse that adds only its own serialVersionUID; both constructors simply
 * forward to the parent constructors.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class SecPkiRevokeResponse extends SecPKIResponse {
    
    /** Serial Version UID. */
    private static final long serialVersionUID = 100003L;
    
    public SecPkiRevokeResponse() {
        super();
    }
    
    public SecPkiRevokeResponse(int statusCode, String message) {
        super(statusCode, message);
    }
}
