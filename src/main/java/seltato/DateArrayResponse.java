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
   
   /**
    * Returns the stored array, not a copy; the Date elements are mutable and shared too.
    */
   public Date[] getDates() {
      return( dates );
   }
}
