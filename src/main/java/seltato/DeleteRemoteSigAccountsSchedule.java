/*
 * Deletes remote signature accounts after inactivity when remote signature is licensed. It starts
 * the org schedule if either the deletion day count or the inactivity day count in the workflow
 * configuration is positive.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class DeleteRemoteSigAccountsSchedule extends DefaultSchedule {

  public DeleteRemoteSigAccountsSchedule() {
    super("welroren.secpki.bl.RemSigProvAccntBL.deleteRemoteSignatureAccountsAfterInactivity", 
        "Delete remote signature accounts after inactivity");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return appContext.getLicense().isRemoteSignatureLicensed();
  }
  
  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    WorkflowConf workflowConf = getWorkflowConf(orgId, appContext);
    // Either positive count is enough; both at 0 stops the schedule.
    setScheduleEnabled(workflowConf.getRemSigAccountDeletionDays() > 0
        || workflowConf.getRemSigAccountInactivityDays() > 0, orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException {
    RemSigProvAccntManager manager = new RemSigProvAccntManager(appContext, null);
    // Deletion runs only while the manager reports its deletion thread enabled.
    if(manager.isDeletionThreadEnabled()) {
      manager.deleteInactiveAccounts(orgSchedule, conn);
    }
  }
}
