package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowHistory;

/**
 * The state changes a signer or starter makes on a running portfolio (refusal, invalidation and
 * its approval), the workflow configuration of an organisation and the signature processes that
 * a signing request starts in the session.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class WorkflowService {

    @Injectable
    private AbstractServerSession session;

    @Injectable
    private Connection connection;

    /** The workflow configuration of the organisation. */
    public WorkflowConf getConfig(Long orgId) throws ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConfig(orgId);
    }

    /**
     * The signer refuses the step: the portfolio gets status 45 (refused by signer) with the
     * reason of the request ("refreason"), the history entry and the status mails.
     */
    public void refuseStep(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> params)
            throws ErrorCodeException, StatusException, SQLException {
        applyEvent(portfolio, step, new PortfolioEvent2(portfolio, 45, MapValues.getString(params, "refreason")));
    }

    /** The starter approves the invalidation of the portfolio (status 48). */
    public void allowInvalidation(WorkflPortfolio portfolio, WorkflPfStep step)
            throws ErrorCodeException, StatusException, SQLException {
        applyEvent(portfolio, step, PortfolioEvent2.create(portfolio, 48));
    }

    /** The starter denies the invalidation of the portfolio (status 49). */
    public void denyInvalidation(WorkflPortfolio portfolio, WorkflPfStep step)
            throws ErrorCodeException, StatusException, SQLException {
        applyEvent(portfolio, step, PortfolioEvent2.create(portfolio, 49));
    }

    /**
     * The signer declines the step. With "invalidated" in the request the portfolio is invalidated
     * (status 33), otherwise denied (status 4); the reason is "declinereasonfromsigner".
     */
    public void recordDenial(WorkflPortfolio portfolio, WorkflPfStep step, Map<String, Object> requestData)
            throws ErrorCodeException, StatusException, SQLException {
        // Only the presence of "invalidated" counts: any non-null value, even "false", gives 33.
        // Null request data gives 4.
        final int status = requestData != null && requestData.get("invalidated") != null ? 33 : 4;
        applyEvent(portfolio, step, new PortfolioEvent2(portfolio, status, MapValues.getString(requestData, "declinereasonfromsigner")));
    }

    /** Whether the invalidation waits for the approval of the starter (status 47). */
    public boolean needsApproval(WorkflPortfolio portfolio, Map<String, Object> requestData) {
        // Decided by the portfolio status alone; the request data is not read.
        return hasStatus(portfolio, 47L);
    }

    /** Whether the portfolio ended with the invalidation. */
    public boolean isTerminated(WorkflPortfolio portfolio, Map<String, Object> requestData) {
        final Long statusId = portfolio.getWorkflPfStatusId();
        // A portfolio without a status is not terminated.
        return statusId != null && WorkflPfStatusDao.isTerminated(statusId.intValue());
    }

    /** Whether the portfolio was refused (status 45). */
    public boolean isRefused(WorkflPortfolio portfolio, Map<String, Object> requestData) {
        return hasStatus(portfolio, 45L);
    }

    /**
     * Starts a signature process of the session for the portfolio; the first parameter map holds
     * its settings.
     *
     * @return the id of the process
     */
    public String createProcess(Long portfolioId, List<Map<String, Object>> params, Long workflowId)
            throws ErrorCodeException {
        // Without a session the process gets a null organisation.
        final Long orgId = session == null ? null : session.getOrgId();
        final SigningProcess process = new SigningProcess(orgId);
        process.setPortfolioId(portfolioId);
        // Only the first map is used; with two maps the second is ignored.
        if (params != null && !params.isEmpty()) {
            process.setSettings(params.get(0));
        }
        return new SessionSignProcessService(session).startSignProcess(process, orgId);
    }

    /**
     * Cancels the portfolio (status 19; 8 when it is deleted). With notify the closures of the
     * portfolio are called and the status mails sent.
     */
    public void cancel(WorkflPortfolio portfolio, WorkflPfStep step, boolean deleting, boolean notify)
            throws ErrorCodeException, StatusException, SQLException {
        // The status is 19 for cancelling and 8 when deleting; the same event goes to the change
        // and to the closures.
        final PortfolioEvent2 event = PortfolioEvent2.create(portfolio, deleting ? 8 : 19);
        final WorkflowPortfolioService portfolioService = SecPkiSessionRegistry.getInstance().getPortfolioService();
        portfolioService.applyChange(portfolio, step, event);
        // Closures run only after the change is applied, and only with notify.
        if (notify) {
            portfolioService.callClosures(PortfolioStepPair.listWithEvent(portfolio, step, event));
        }
    }

    /** The history entries of the portfolio with one of the statuses, as maps for the response. */
    public List<Map<String, Object>> getDetails(WorkflPortfolio portfolio, int[] statusIds) throws StatusException, SQLException {
        final List<Map<String, Object>> details = new ArrayList<>();
        // Every matching entry becomes one map, in the order the history lookup returns them.
        for (WorkflowHistory history : BusinessLogicRegistry.getInstance(WorkflowHistoryDao2.class).findByPortfolio(portfolio, statusIds, connection)) {
            details.add(BusinessLogic.boToMap(history));
        }
        return details;
    }

    /** The history entries of the refusals of the portfolio (status 45). */
    public List<Map<String, Object>> getRefuseDetails(WorkflPortfolio portfolio) throws StatusException, SQLException {
        return getDetails(portfolio, new int[] { 45 });
    }

    private static boolean hasStatus(WorkflPortfolio portfolio, Long statusId) {
        // This is called on the non-null constant, so a portfolio without a status gives false.
        // The argument must be a Long, because an Integer 45 never equals a Long.
        return statusId.equals(portfolio.getWorkflPfStatusId());
    }

    private void applyEvent(WorkflPortfolio portfolio, WorkflPfStep step, PortfolioEvent2 event)
            throws ErrorCodeException, StatusException, SQLException {
        final SecPkiSessionRegistry registry = SecPkiSessionRegistry.getInstance();
        // The change is applied before the mails, so a failing change sends no mail.
        registry.getPortfolioService().applyChange(portfolio, step, event);
        registry.getWorkflowMailService().sendPortfolioStatusMails(portfolio, step, event);
    }
}
