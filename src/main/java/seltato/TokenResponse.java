/*
 * A SecPKIResponse with no added fields, created either empty or from a status code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class TokenResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100006L;

    public TokenResponse() {
        super();
    }
    
    public TokenResponse(int code,
                         String message) {
        super(code,
              message);
    }
}
