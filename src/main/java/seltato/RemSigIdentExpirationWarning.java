package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

/**
 * Job to warn remote signature users whose identification expires soon.
 */
public class RemSigIdentExpirationWarning extends DefaultSchedule {

  public RemSigIdentExpirationWarning() {
    super("welroren.secpki.bl.RemSigProvAccntBL.warnExpiringIdentifications",
        "Warn remote signature users about expiring identifications");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    // Like the other remote signature account jobs, this one is tied to the remote signature
    // licence.
    return appContext.getLicense().isRemoteSignatureLicensed();
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    // The configuration is read per org, so orgs can have different warning periods.
    WorkflowConf workflowConf = getWorkflowConf(orgId, appContext);
    Integer warningDays = workflowConf.getIdentExpiryWarningDays();
    // A warning period of zero or less, or none, stops the schedule.
    setScheduleEnabled(warningDays != null && warningDays.intValue() > 0, orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException {
    // The manager is built without a session.
    new RemSigProvAccntManager(appContext, null).warnExpiringIdentifications(orgSchedule, conn);
  }
}
