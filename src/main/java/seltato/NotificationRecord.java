/*
 * Getter-only view of a notification record with three Long and five Integer fields.
 */
package seltato;

public interface NotificationRecord {
   Long getUserId();

   Long getCustomerId();

   Integer getDaysBefore();

   Integer getDuration();

   Long getAccountId();

   Integer getQuantity();

   Integer getPeriod();

   Integer getStatus();
}
