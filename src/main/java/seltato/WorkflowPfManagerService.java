/*
 * Request-scoped service that writes portfolio signers and managers through DAOs taken from
 * BusinessLogicRegistry, using the injected connection for every call. saveSigner skips external,
 * placeholder and bulk-signature signers and inserts the rest. saveManagers can first delete a
 * portfolio's managers, then inserts each distinct manager from the given list.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowPfManagerService {
    @Injectable
    private Connection connection;

    public void saveSigner(WflPfStepSigner signer, Long portfolioId) throws StatusException, SQLException {
        final SignerType signerType = new SignerType(signer);

        // Any one of the three flags is enough to skip; nothing is written and no error is raised.
        if (signerType.isExternal() || signerType.isPlaceholder() || signerType.isBulkSignature()) {
            return;
        }

        PortfolioManagerDao managerDao = BusinessLogicRegistry.getInstance(PortfolioManagerDao.class);
        managerDao.insertSigner(signer, portfolioId, connection);
    }

    public void saveManagers(Long portfolioId, List<WorkflPfManager> managers, boolean clearExisting) throws StatusException, SQLException, ErrorCodeException {
        Logger.logVerbose("Insert or update portfolio manager for Portfolio ID '" + portfolioId + "': " + managers);

        // With clearExisting true and an empty list, the portfolio is left with no managers.
        if (clearExisting) {
            //Delete previous managers
            PortfolioManagerDao dao = BusinessLogicRegistry.getInstance(PortfolioManagerDao.class);
            dao.deleteManagers(portfolioId, connection);
        }

        if (CollectionUtils.isNotEmpty((Collection) managers)) {
            //Add new managers
            PortfolioManagerDao dao = BusinessLogicRegistry.getInstance(PortfolioManagerDao.class);
            // distinct() relies on WorkflPfManager's equals, so equal entries are inserted once. A
            // BoException on any insert ends the loop, and earlier inserts and the deletion are
            // not undone here.
            for (WorkflPfManager manager : managers.stream().distinct().collect(Collectors.toList())) {
                try {
                    dao.insertManager(manager, connection);
                } catch (BoException e) {
                    throw ErrorFactory.createInternalError("Cannot save workflowPortfolioManager", e);
                }
            }
        }
    }
}
