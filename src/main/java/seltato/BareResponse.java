/*
 * A SecPKIResponse with no added state, built empty or from a code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class BareResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100005L;

   public BareResponse() {
      super();
   }
   
   public BareResponse(int code,
                       String message) {
      super(code,
            message);
   }
}
