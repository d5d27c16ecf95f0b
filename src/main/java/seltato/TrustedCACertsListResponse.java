/*
 * A SecPKIResponse holding a list of TrustedCACerts. setCaCertsList stores the caller's list
 * reference and getCaCertsList returns the same list, so later changes to it are visible through
 * the response.
 */
package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCACerts;

public class TrustedCACertsListResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100008L;

   private List<TrustedCACerts> caCertsList;
   
   public TrustedCACertsListResponse() { }
   
   public TrustedCACertsListResponse(int code,
                                     String message) {
      super(code,
            message);
   }
   
   public void setCaCertsList(List<TrustedCACerts> list) {
      caCertsList = list;
   }
   
   public List<TrustedCACerts> getCaCertsList() {
      return( caCertsList );
   }
}
