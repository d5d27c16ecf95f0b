/*
 * A SecPKIResponse that exposes a list of DataItemHolder through getChains(). The class has no
 * setter, so a new instance returns null.
 */
package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class CertChainResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100005L;
    private List<DataItemHolder> chains;
    
    public CertChainResponse() {
        super();
    }
    
    public CertChainResponse(int code, String message) {
        super(code, message);
    }
    
    public List<DataItemHolder> getChains() {
        return( chains );
    }
}
