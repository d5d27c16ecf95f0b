/*
 * A SecPKIResponse holding a list of TrustedCA. setTrustedCAs stores the given list by reference
 * and getTrustedCAs returns that same list, or null if it was never set.
 */
package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCA;

public class TrustedCAListResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100006L;

    private List<TrustedCA> trustedCAs;
   
    public TrustedCAListResponse() { }
   
    public TrustedCAListResponse(int code, String message) {
        super(code, message);
    }
   
    public List<TrustedCA> getTrustedCAs() {
        return( trustedCAs );
    }

    public void setTrustedCAs(List<TrustedCA> trustedCAs) {
        this.trustedCAs = trustedCAs;
    }
}
