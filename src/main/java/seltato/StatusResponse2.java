/*
 * A SecPKIResponse with no added state, constructed either empty or from a status code and
 * message.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class StatusResponse2 extends SecPKIResponse {
   private static final long serialVersionUID = 20170609001L;
   
   public StatusResponse2() { }
   
   public StatusResponse2(int code,
                          String message) {
       super(code,
             message);
   }
}
