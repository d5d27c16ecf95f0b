/*
 * Removes SecSign IDs that are past their deletion grace period. It needs no licence and no org
 * setting, so checkForOrg starts it for every org that has a stored entry.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;

public class DeleteExceededGraceSecSignIdsSchedule extends DefaultSchedule {

  public DeleteExceededGraceSecSignIdsSchedule() {
    super("welroren.mobile.bl.SecSignIDBL.deleteSecSignIdsExceedingGracePeriod",
        "Delete SecSign IDs that have exceeded the deletion grace period");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return true;
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    // setScheduleEnabled does nothing if the org has no stored schedule for this process name.
    setScheduleEnabled(true, orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws SQLException, BoException, StatusException, ErrorCodeException {
    if(isEnabled(appContext)) {
      new SecSignIdBL(appContext, null).deleteSecSignIdsExceedingGracePeriod(orgSchedule, conn);
    }
  }
}
