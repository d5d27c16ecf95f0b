/*
 * A SecPKIResponse that exposes a SecPKIAdmin through getAdmin(). The class has no setter, so a
 * freshly constructed instance returns null there.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SecPKIAdmin;

public class AdminResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100006L;
   private SecPKIAdmin admin;
   
   public AdminResponse() {
      super();
   }
   
   public AdminResponse(int code,
                        String message) {
      super(code,
            message);
   }
   
   public SecPKIAdmin getAdmin() {
      return( admin );
   }
}
