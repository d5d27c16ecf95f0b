/*
 * A SecPKIResponse with no fields and a single no-argument constructor.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class LegacyResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100001L;

   public LegacyResponse() {
      super();
   }
}
