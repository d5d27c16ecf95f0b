/*
 * A SecPKIResponse holding an Integer array that setIds stores by reference and getIds returns
 * unchanged; it is null until set.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class IntegerArrayResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100006L;
   private Integer[] ids;
   
   public IntegerArrayResponse() { }
   
   public IntegerArrayResponse(int code,
                               String message) {
      super(code,
            message);
   }
   
   public void setIds(Integer[] arr) {
      ids = arr;
   }
   
   public Integer[] getIds() {
      return( ids );
   }
}
