/*
 * A SecPKIResponse holding a UserId array. setUserIds stores the caller's array by reference and
 * getUserIds returns the same array, or null if it was never set.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserId;

public class UserIdArrayResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100006L;
   private UserId[] userIds;
   
   public UserIdArrayResponse() { }
   
   public UserIdArrayResponse(int code,
                              String message) {
      super(code,
            message);
   }

   public UserId[] getUserIds() {
      return( userIds );
   }

   public void setUserIds(UserId[] userIds) {
      this.userIds = userIds;
   }
}
