package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Displays the signature validator page for an existing portfolio.
 */
public class SignaturePortalWorkflowValidatorPage extends SignaturePortalBasePage {

    // Template methods

    /**
     * {@inheritDoc}
     *
     * <p>The portfolio ID is taken from the Portfolio parameter or, if missing, from the pid parameter.</p>
     */
    @Override
    protected void loadPageData(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        // The Portfolio path value wins. pid from any source is the fallback, and WorkflowStep is
        // optional.
        Long pId = getLongParameter("Portfolio");
        if (pId == null) {
            pId = getLongParameterAny("pid");
        }
        Long sId = getLongParameter("WorkflowStep");

        // verify portfolio access
        WorkflPortfolio portfolio = loadPortfolio(pId, appContext, connection);
        // Verification rights are checked before any base page data is loaded.
        checkAccess(portfolio, sId, "welroren.secsignid.rest.signatureportal.v1.Signature.Verification", false, true, appContext, connection);
        super.loadPageData(appContext, connection);

        // Portfolio ID
        pageData.put("pid", pId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder getTemplateHtml() {
        return buildHtml("signatureportal/signatureportal_workflowvalidator.html");
    }
}
