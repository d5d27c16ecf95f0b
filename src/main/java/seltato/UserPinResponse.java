/*
 * A SecPKIResponse carrying a user, a verified flag and a Pin. The user and the pin are set by
 * reference, and the verified flag starts false.
 */
package seltato;

import welroren.pintan.bo.Pin;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

public class UserPinResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100012L;
   
   private UserId user;
   private boolean verified;
   private Pin pin;
   
   public UserPinResponse() { }
   
   public UserPinResponse(int code,
                         String message) {
       super(code,
             message);
   }
   
   public void setUser(UserId u) {
       user = u;
   }
   
   public UserId getUser() {
       return( user );
   }
   
   /**
    * Verification is one-way: markVerified sets the flag and nothing in the class clears it.
    */
   public void markVerified() {
       verified = true;
   }
   
   public boolean isVerified() {
       return( verified );
   }
   
   public void setPin(Pin p) {
       pin = p;
   }
}
