/*
 * A SecPKIResponse carrying one Schedule. setSchedule stores the reference as given and
 * getSchedule returns it, or null before any call to setSchedule.
 */
package seltato;

import welroren.bo.Schedule;
import welroren.secpki.api.SecPKIResponse;

public class ScheduleResponse extends SecPKIResponse {
   private static final long serialVersionUID = 100007L;
   private Schedule schedule;
   
   public ScheduleResponse() {
      super();
   }
   
   public ScheduleResponse(int code,
                           String message) {
      super(code,
            message);
   }
   
   public void setSchedule(Schedule s) {
      schedule = s;
   }
   
   public Schedule getSchedule() {
      return( schedule );
   }
}
