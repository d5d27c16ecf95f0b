/*
 * Base record that keeps the id in a public field and exposes it through the getter and setter of
 * SmsHistoryRecordable.
 */
package seltato;

public abstract class AbstractSmsRecord implements SmsHistoryRecordable {
   public Long id;

   @Override
   public Long getId() {
      return id;
   }

   @Override
   public void setId(Long id) {
      this.id = id;
   }
}
