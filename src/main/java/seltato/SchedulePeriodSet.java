package seltato;

import java.util.TreeSet;

import welroren.bo.SchedulePeriod;

/**
 * Maintains a set of {@link SchedulePeriod} objects, calculating the total duration of the periods.
 */
public class SchedulePeriodSet extends TreeSet<SchedulePeriod> {

   /**
    * An empty set gives 0. Ordering and the dropping of duplicates follow TreeSet and the
    * comparison of SchedulePeriod.
    */
   public int totalDuration() {
      int sum = 0;

      for (SchedulePeriod period : this) {
         sum += period.getDuration();
      }

      return sum;
   }
}
