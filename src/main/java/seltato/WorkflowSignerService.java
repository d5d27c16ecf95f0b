/*
 * Saves a portfolio signer through PortfolioObserverDao on the injected connection, unless the
 * signer is external, a placeholder or a bulk signature, in which case nothing is written.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPfStepSigner;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowSignerService {
    @Injectable
    private Connection connection;

    public void saveSigner(WflPfStepSigner signer, Long portfolioId) throws StatusException, SQLException {
        final SignerType signerType = new SignerType(signer);

        if (signerType.isExternal() || signerType.isPlaceholder() || signerType.isBulkSignature()) {
            return;
        }

        // Same filter as WorkflowPfManagerService.saveSigner, but the insert goes through
        // PortfolioObserverDao.
        PortfolioObserverDao managerDao = BusinessLogicRegistry.getInstance(PortfolioObserverDao.class);
        managerDao.insertSigner(signer, portfolioId, connection);
    }
}
