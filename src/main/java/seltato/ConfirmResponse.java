/*
 * A SecPKIResponse with no added fields, constructed either empty or from a status code and
 * message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class ConfirmResponse extends SecPKIResponse {
   private static final long serialVersionUID = 20250814001L;

   public ConfirmResponse() {
      super();
   }
   
   public ConfirmResponse(int code,
                          String message) {
      super(code,
            message);
   }

}
