/*
 * Deletes expired archived portfolios per org, and is offered only when both Signature Portal and
 * archive are licensed. It is started for an org only when that org's workflow configuration sets
 * a positive number of days for deleting archived portfolios.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

public class DeleteArchivedPortfoliosSchedule extends DefaultSchedule {

  public DeleteArchivedPortfoliosSchedule() {
    super("welroren.archive.bl.ArchPortfolioBL.deleteExpiredArchivePortfolios", 
        "Delete archived Signature Portal portfolios from the archive");
  }

  @Override
  protected boolean isEnabled(AppContext appContext) {
    return appContext.getLicense().isSignaturePortalLicensed()
        && appContext.getLicense().isArchiveLicensed();
  }

  @Override
  protected void checkForOrg(Long orgId, OrgScheduleDao dao, AppContext appContext, Connection conn) throws StatusException, SQLException {
    WorkflowConf workflowConf = getWorkflowConf(orgId, appContext);
    // A null or zero day count stops the schedule; for example 30 starts it and 0 stops it.
    setScheduleEnabled(workflowConf.getDelArchivedPortfolioDays() != null && workflowConf.getDelArchivedPortfolioDays() > 0, orgId, dao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule orgSchedule, AppContext appContext, Connection conn) throws StatusException, SQLException, BoException {
    ArchPortfolioDao arch = new ArchPortfolioDao(appContext, null);
    // When the archive DAO reports deletion disabled, the run ends without deleting anything.
    if(arch.isDeletionEnabled()) {
      arch.deleteExpiredArchivePortfolios(orgSchedule, conn);
    }
  }
}
