/*
 * A SecPKIResponse holding an OrgPersonData array. setOrgPersons stores the caller's array by
 * reference and getOrgPersons returns the same array, or null if it was never set.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.OrgPersonData;

public class OrgPersonArrayResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100005L;
   private OrgPersonData[] orgPersons;
   
   public OrgPersonArrayResponse() {
      super();
   }
   
   public OrgPersonArrayResponse(int code,
                                 String message) {
      super(code,
            message);
   }
   
   public void setOrgPersons(OrgPersonData[] arr) {
      orgPersons = arr;
   }
   
   public OrgPersonData[] getOrgPersons() {
      return( orgPersons );
   }
}
