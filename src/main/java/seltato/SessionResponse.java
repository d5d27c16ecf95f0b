/*
 * A SecPKIResponse without added fields, created either empty or from a status code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class SessionResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100003L;

   public SessionResponse() {
      super();
   }
   
   public SessionResponse(int code,
                          String message) {
      super(code,
            message);
   }
}
