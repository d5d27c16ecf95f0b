/*
 * A SecPKIResponse with no added state; the empty constructor implicitly calls the superclass
 * default.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ProbeResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100005L;

    public ProbeResponse() { }
    
    public ProbeResponse(int code, String message) {
        super(code, message);
    }
}
