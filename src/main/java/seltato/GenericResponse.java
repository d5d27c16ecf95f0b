/*
 * A SecPKIResponse with no added fields, created either empty or from a status code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class GenericResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100001L;
   
   public GenericResponse() {
      super();
   }
   
   public GenericResponse(int code,
                          String message) {
      super(code,
            message);
   }
}
