/*
 * A SecPKIResponse with no added state, built empty or from a code and message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class NoteResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100003L;

   public NoteResponse() {
      super();
   }
   
   public NoteResponse(int code, String message) {
      super(code, message);
   }
}
