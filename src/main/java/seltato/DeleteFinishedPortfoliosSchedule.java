/*
 * Deletes expired and finished Signature Portal portfolios per org. It is offered only with a
 * Signature Portal licence and is started when either of the two deletion periods in the org's
 * workflow configuration is positive.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class DeleteFinishedPortfoliosSchedule extends DefaultSchedule {

  public DeleteFinishedPortfoliosSchedule() {
    super("welroren.workflow.bl.WorkflPortfolioBL.deleteExpiredSignaturePortalPortfolios",
        "Delete finished and expired Signature Portal portfolio");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return appContext.getLicense().isSignaturePortalLicensed();
  }

  /**
   * Enables the schedule if expired or finished portfolios are to be deleted
   */
  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    WorkflowConf workflowConf = getWorkflowConf(orgId, appContext);
    // Either period alone is enough: 0 expired days with 14 finished days still starts the
    // schedule, while both null or 0 stops it.
    setScheduleEnabled((workflowConf.getDelExpiredPortfolioDays() != null && workflowConf.getDelExpiredPortfolioDays() > 0) // delete expired portfolio
        || (workflowConf.getDelFinishedPortfolioDays() != null && workflowConf.getDelFinishedPortfolioDays() > 0), orgId, dao, conn); //delete finished
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException, ErrorCodeException {
    PortfolioCleanupService portfolios = new PortfolioCleanupService(appContext, null);
    // The cleanup service decides at run time whether deletion is enabled; if it is not, nothing
    // is deleted.
    if(portfolios.isDeletionEnabled()) {
      portfolios.deleteExpiredPortfolios(orgSchedule, conn);
    }
  }
}
