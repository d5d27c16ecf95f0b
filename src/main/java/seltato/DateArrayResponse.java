/*
 * A SecPKIResponse holding a Date array. setDates stores the caller's array reference and getDates
 * returns that same array, so changes through either side are seen by both.
 */
package seltato;

import java.util.Date;

import welroren.secpki.api.SecPKIResponse;

public class DateArrayResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100003L;

   private Date[] dates;
   
   public DateArrayResponse() {
      super();
   }
   
   public DateArrayResponse(int code, 
                            String message) {
      super(code,
            message);
   }
   
   public void setDates(Date[] arr) {
      dates = arr;
   }
   
   public Date[] getDates() {
      return( dates );
   }
}
