/*
 * A SecPKIResponse with no fields of its own, built either empty or from a status code and
 * message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class SimpleResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100005L;

    public SimpleResponse() {
        super();
    }
    
    public SimpleResponse(int code,
                          String message) {
        super(code,
              message);
    }
}
