/*
 * A SecPKIResponse holding an ExtPersonData array. setPersons stores the caller's array by
 * reference and getPersons returns the same array, or null if it was never set.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.ExtPersonData;

public class ExtPersonArrayResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100005L;
   private ExtPersonData[] persons;
   
   public ExtPersonArrayResponse() {
      super();
   }
   
   public ExtPersonArrayResponse(int code,
                                 String message) {
      super(code,
            message);
   }
   
   public void setPersons(ExtPersonData[] arr) {
      persons = arr;
   }
   
   public ExtPersonData[] getPersons() {
      return( persons );
   }
}
