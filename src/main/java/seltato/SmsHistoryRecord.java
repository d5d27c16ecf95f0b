/*
 * Fills an SmsHistory entry from this record: the id goes to the org id and the signature string
 * to the email address field. The config and the connection are not used.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

public class SmsHistoryRecord extends AbstractSmsRecord {
   private String signature;

   /**
    * Stores the argument as the signature that recordHistory later writes.
    */
   public void setSignature(String actionName) {
      this.signature = actionName;
   }

   @Override
   public void recordHistory(SmsHistory smsHstry, RemSigHstryConf config, Connection connection) {
      smsHstry.setOrgId(id);
      smsHstry.setEmailAddress(signature);
   }
}
