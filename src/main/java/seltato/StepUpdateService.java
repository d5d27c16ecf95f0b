package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Follows a change of the signers of a portfolio step: the portfolio is marked as changed and the
 * cached user data, which holds the signers' views of it, is dropped.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class StepUpdateService {

    @Injectable
    private AppContext context;

    @Injectable
    private Connection connection;

    public void onSignerChanged(Long portfolioId, Long stepId, Long tenantId) throws StatusException, SQLException, ErrorCodeException {
        final WorkflPortfolio newValues = new WorkflPortfolio();
        newValues.setDateChanged(new Date());
        final WorkflPortfolio selection = new WorkflPortfolio();
        selection.setId(portfolioId);
        new PortfolioCleanupService(context, null).updatePortfolio(newValues, selection, connection);
        SecPkiSessionRegistry.getInstance().refreshCache();
        Logger.logVerbose("Signers of step " + stepId + " of portfolio " + portfolioId + " in org " + tenantId + " changed.");
    }
}
