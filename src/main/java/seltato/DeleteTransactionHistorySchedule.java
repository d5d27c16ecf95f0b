/*
 * Deletes old transaction history of SecSign ID users. It needs no licence and is started for an
 * org only when the user configuration holds a positive age limit for transaction history.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class DeleteTransactionHistorySchedule extends DefaultSchedule {

  public DeleteTransactionHistorySchedule() {
    super("welroren.mobile.bl.TransRelHstryBL.deleteTransactionHistoryOfSecSignIDUsers",
        "Delete transaction history of SecSign ID users");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return true;
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    UserConfig userConfig = getUserConfig(orgId, appContext);
    // Null and 0 both stop the schedule; a value of 365 starts it.
    setScheduleEnabled(userConfig.getDltTransHistOlder() != null && userConfig.getDltTransHistOlder() > 0, 
        orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException, ErrorCodeException {
    // Because isEnabled is fixed to true, every run deletes through TransRelHstryBl.
    if(isEnabled(appContext)) {
      TransRelHstryBl transRel = new TransRelHstryBl(appContext, null);
      transRel.deleteOldTransactionHistory(orgSchedule, conn);
    }
  }
}
