/*
 * A SecPKIResponse that exposes a list of TrustedCAAccess through getAccesses(). The class has no
 * setter, so a newly constructed instance returns null.
 */
package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCAAccess;

public class TrustedCAAccessListResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100005L;
   
   private List<TrustedCAAccess> accesses;
   
   public TrustedCAAccessListResponse() { }
   
   public TrustedCAAccessListResponse(int code,
                                       String message) {
      super(code,
            message);
   }
   
   public List<TrustedCAAccess> getAccesses() {
      return( accesses );
   }
}
