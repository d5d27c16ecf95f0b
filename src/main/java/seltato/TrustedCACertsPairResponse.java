/*
 * A SecPKIResponse carrying two separate TrustedCACerts arrays, primary and secondary, plus a
 * label string. Each is set and read on its own, and the arrays are stored and returned by
 * reference.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class TrustedCACertsPairResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100010L;

    private TrustedCACerts[] primaryCaCerts;
    private TrustedCACerts[] secondaryCaCerts;
    /**
     * The label is independent of the two arrays and stays null until setLabel is called.
     */
    private String label;

    public TrustedCACertsPairResponse() { }
    
    public TrustedCACertsPairResponse(int code, String message) {
        super(code, message);
    }
    
    public TrustedCACerts[] getPrimaryCaCerts() {
        return primaryCaCerts;
    }
    
    public void setPrimaryCaCerts(TrustedCACerts[] list) {
        primaryCaCerts = list;
    }
    
    public TrustedCACerts[] getSecondaryCaCerts() {
        return secondaryCaCerts;
    }
       
    public void setSecondaryCaCerts(TrustedCACerts[] list) {
        secondaryCaCerts = list;
    }
    
    public String getLabel() {
        return label;
    }
    
    
    

    public void setLabel(String label) {
        this.label = label;
    }
}
