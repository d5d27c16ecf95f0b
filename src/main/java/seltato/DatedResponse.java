/*
 * A SecPKIResponse with no fields of its own, constructed either empty or from a status code and
 * message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class DatedResponse extends SecPKIResponse {
    
    private static final long serialVersionUID = 20200312001L;

    public DatedResponse() {
        super();
    }
    
    public DatedResponse(int code,
                         String message) {
        super(code,
              message);
    }
}
