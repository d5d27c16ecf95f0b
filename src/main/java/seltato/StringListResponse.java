/*
 * A SecPKIResponse holding a list of strings. setStrings stores the caller's list by reference and
 * getStrings returns that same list, or null if it was never set.
 */
package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class StringListResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100009L;

   private List<String> strings;
   
   public StringListResponse() {
      super();
   }
   
   public StringListResponse(int code,
                             String message) {
      super(code,
            message);
   }
   
   public void setStrings(List<String> list) {
      strings = list;
   }
   
   public List<String> getStrings() {
      return( strings );
   }

}
