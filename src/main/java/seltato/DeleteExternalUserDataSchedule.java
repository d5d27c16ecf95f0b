/*
 * Deletes data of external users after a period of inactivity, for installations with a Signature
 * Portal licence. It starts an org's schedule only when that org's user configuration gives a
 * positive inactivity value.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

public class DeleteExternalUserDataSchedule extends DefaultSchedule {

  public DeleteExternalUserDataSchedule() {
    super("welroren.user.bl.ExternalUserBL.deleteExternalUserDataAfterInactivity", 
        "Delete external user data after inactivity");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return appContext.getLicense().isSignaturePortalLicensed(); 
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException, ErrorCodeException {
    UserConfig userConfig = getUserConfig(orgId, appContext);
    // Null and zero both mean off; any positive value, such as 90, starts the schedule.
    setScheduleEnabled(userConfig.getDelExtUserAftrIna() != null && userConfig.getDelExtUserAftrIna() > 0, orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException, ErrorCodeException {
    ExternalUserService eus = new ExternalUserService(appContext, null);
    // When the service reports deletion disabled, the run ends without changes.
    if(eus.isDeletionEnabled()) {
      eus.deleteInactiveUsers(orgSchedule, conn);      
    }
  }
}
