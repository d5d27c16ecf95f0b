/*
 * A SecPKIResponse exposing one UserId through getUserId(). The field is protected and has no
 * setter here, so only subclasses or same-package code can assign it.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

public class UserIdHolderResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100005L;

   protected UserId userId;
   
   public UserIdHolderResponse() {
      super();
   }
   
   public UserIdHolderResponse(int code, String message) {
      super(code, message);
   }
   
   public UserId getUserId() {
      return( userId );
   }
}
