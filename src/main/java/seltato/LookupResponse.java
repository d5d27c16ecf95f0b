/*
 * A SecPKIResponse without extra state, built either empty or from a status code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class LookupResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100006L;
   
   public LookupResponse() {
      super();
   }
   
   public LookupResponse(int code,
                         String message) {
      super(code,
            message);
   }
}
