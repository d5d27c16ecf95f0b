/*
 * A record whose recordHistory does nothing, leaving the SmsHistory entry and the connection
 * untouched; only the inherited id is kept.
 */
package seltato;

import java.sql.Connection;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

public class EmptySmsHistory extends AbstractSmsRecord
{

   @Override
   public void recordHistory(SmsHistory smsHstry, RemSigHstryConf config, Connection connection)
   {
   }

}
