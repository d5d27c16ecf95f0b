/*
 * A SecPKIResponse with no added fields and only a no-argument constructor.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class MarkerResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100005L;

   public MarkerResponse() {
      super();
   }
}
