/*
 * Sends reminder emails to signers and information emails to workflow starters for Signature
 * Portal portfolios. It requires a Signature Portal licence and is started per org when either the
 * signer reminder period or the starter info period is positive.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class SendSignerReminderEmailSchedule extends DefaultSchedule {

  public SendSignerReminderEmailSchedule() {
    super("welroren.workflow.bl.WorkflPortfolioBL.sendEmailToRemindSignerAndInformStarter",
        "Send email for Signature Portal to remind signer and to inform workflow starter");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return appContext.getLicense().isSignaturePortalLicensed();
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    WorkflowConf workflowConf = getWorkflowConf(orgId, appContext);
    // 3 signer reminder days with 0 starter info days still starts the schedule; both null or 0
    // stops it.
    setScheduleEnabled((workflowConf.getSignerReminderDays() != null && workflowConf.getSignerReminderDays() > 0)
      || (workflowConf.getStarterInfoDays() != null && workflowConf.getStarterInfoDays() > 0), orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException, ErrorCodeException {
    PortfolioCleanupService portfolios = new PortfolioCleanupService(appContext, null);
    // Sending is skipped when the cleanup service reports reminders disabled.
    if(portfolios.isReminderEnabled()) {
      portfolios.sendReminders(orgSchedule, conn);
    }
  }
}
