/*
 * A SecPKIResponse with no fields of its own, built empty or from a status code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class BlankResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100005L;

   public BlankResponse() {
      super();
   }
   
   public BlankResponse(int code,
                        String message) {
      super(code,
            message);
   }
}
