/*
 * Deletes old usage and login history of SecSign ID users. No licence is needed, and each org's
 * schedule is started only while its user configuration gives a positive age limit.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class DeleteSecSignIdUsageHistorySchedule extends DefaultSchedule {

  public DeleteSecSignIdUsageHistorySchedule() {
    super("welroren.mobile.bl.SecSignIDUseBL.deleteUsageHistoryOfSecSignIDUsers",
        "Delete usage/login history of SecSign ID users");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return true;
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    UserConfig userConfig = getUserConfig(orgId, appContext);
    // A null or zero age limit stops the schedule; a value such as 180 starts it.
    setScheduleEnabled(userConfig.getDltUsageHistOlder() != null
        && userConfig.getDltUsageHistOlder() > 0, orgId, dao, conn);

  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException, ErrorCodeException {
    // isEnabled always returns true here, so the deletion runs on every execution.
    if(isEnabled(appContext)) {
      new SecSignIdUseBl(appContext, null).deleteOldUsageHistory(orgSchedule, conn);      
    }
  }
}
