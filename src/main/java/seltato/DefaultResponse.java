/*
 * A SecPKIResponse without added state, built either empty or from a status code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class DefaultResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100007L;

   public DefaultResponse() {
      super();
   }
   
   public DefaultResponse(int code,
                          String message) {
      super(code,
            message);
   }
}
