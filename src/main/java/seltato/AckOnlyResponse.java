/*
 * A SecPKIResponse with no fields of its own, built either empty or from a status code and
 * message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class AckOnlyResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100012L;

    public AckOnlyResponse() { }
    
    public AckOnlyResponse(int code,
                           String message) {
        super(code,
              message);
    }
}
