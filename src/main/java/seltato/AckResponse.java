/*
 * A SecPKIResponse with an acknowledged flag that starts false; acknowledge() sets it to true, and
 * nothing in the class clears it again.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class AckResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100003L;

   private boolean acknowledged;

   public AckResponse() {
       super();
   }
   
   public AckResponse(int code,
                      String message) {
       super(code, 
             message);
   }
   
   public void acknowledge() {
       acknowledged = true;
   }
   
}
