/*
 * Builds a PortfolioView for a portfolio and stores it before returning it. It looks up the signer
 * mappings found for the portfolio id and takes the first one. It reloads that mapping by id and
 * migrates its signer secret. It then saves the view through QRCodeViewService.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Factory class for creating portfolio views.
 */
public class PortfolioSignatureFactory {
    final AppContext context;

    public PortfolioSignatureFactory(AppContext context) {
        this.context = context;
    }

    public PortfolioView createSignature(Long orgId, Long userId, WorkflPortfolio portfolio, Connection connection)
            throws SQLException, StatusException, ErrorCodeException {
        WflPfStepSignerDao2 dao = BusinessLogicRegistry.getInstance(WflPfStepSignerDao2.class);

        List<WflPfStepSigner> mappings = dao.findByStep(portfolio.getId(), connection);
        // A null or empty result ends creation with SQLException before any view exists.
        if (mappings == null || mappings.isEmpty()) {
            throw new SQLException("No signer found for portfolio " + portfolio.getId());
        }

        WflPfStepSigner mapping = dao.findById(mappings.get(0).getId(), connection);

        String secret = PortalExternalSession2.migrateSignerSecret(mapping, context, connection);

        PortfolioView view = new PortfolioView(orgId, portfolio.getId(), portfolio.getTransactionId(), userId, mappings.get(0).getId(), secret);

        QRCodeViewService qrCodeViewService = BusinessLogicRegistry.getInstance(QRCodeViewService.class);

        // Any failure while saving is logged and rethrown wrapped in RuntimeException, so callers
        // do not see it as one of the declared checked exceptions.
        try {
            qrCodeViewService.saveQRCodeView(view, connection);
        } catch (Exception e) {
            Logger.logError(e, "Persisting");
            throw new RuntimeException(e);
        }

        return view;
    }
}
