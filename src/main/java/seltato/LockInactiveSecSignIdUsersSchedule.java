/*
 * Locks SecSign ID users who have been inactive. No licence is needed, and the org schedule is
 * started only when the user configuration sets a positive inactivity limit for locking.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class LockInactiveSecSignIdUsersSchedule extends DefaultSchedule {

  public LockInactiveSecSignIdUsersSchedule() {
    super("welroren.mobile.bl.SecSignIDUseBL.lockInactiveSecSignIDUsers", "Lock inactive SecSign ID users");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return true;
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    UserConfig userConfig = getUserConfig(orgId, appContext);
    // A null or non-positive limit stops the schedule.
    setScheduleEnabled(userConfig.getLockAfterInactive() != null && userConfig.getLockAfterInactive() > 0, orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException, ErrorCodeException {
    SecSignIdUseBl bl = new SecSignIdUseBl(appContext, null);
    // The run-time check is the static SecSignIdUseBl.isEnabled, not a method of the instance;
    // when it is false, no user is locked.
    if(SecSignIdUseBl.isEnabled()) {
      bl.lockInactiveUsers(orgSchedule, conn);
    }
  }
}
