/*
 * Contract for records that carry a Long id and write their data into an SmsHistory entry,
 * possibly throwing SQL or status errors.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

public interface SmsHistoryRecordable
{
   void setId(Long id);

   Long getId();

   void recordHistory(SmsHistory smsHstry, RemSigHstryConf config, Connection connection) throws SQLException, StatusException;
}
