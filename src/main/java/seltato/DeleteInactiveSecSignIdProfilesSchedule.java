/*
 * Deletes profile data of inactive SecSign ID users. It needs no licence and is started per org
 * when the user configuration sets a positive inactivity period for profile deletion.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class DeleteInactiveSecSignIdProfilesSchedule extends DefaultSchedule {

  public DeleteInactiveSecSignIdProfilesSchedule() {
    super("welroren.mobile.bl.SecSignIDUseBL.deleteProfileOfInactiveSecSignIDUsers",
        "Delete profile data of inactive SecSign ID users");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return true;
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException, ErrorCodeException {
    UserConfig userConfig = getUserConfig(orgId, appContext);
    // A null or non-positive period stops the schedule instead of leaving it running.
    setScheduleEnabled(userConfig.getDelProfileAftrIna() != null && userConfig.getDelProfileAftrIna() > 0, orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException, ErrorCodeException {
    // Unlike most schedules here, no run-time enabled check guards this deletion.
    new SecSignIdUseBl(appContext, null).deleteInactiveProfileData(orgSchedule, conn);
  }
}
