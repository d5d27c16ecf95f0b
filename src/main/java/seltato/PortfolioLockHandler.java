package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * Handles locking and unlocking of portfolios.
 */
public class PortfolioLockHandler extends RestResourceBase {

    @Override
    protected Set<Integer> getAllowedTypes() {
        return allowedTypes;
    }

    @Override
    protected void handleGet(AppContext context, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        this.authorize(context, dbConn);

        if (getPathDepth() == 2 || getPathDepth() == 4) {
            Long portfolioId = getLongParam("Portfolio");
            WorkflPortfolio portfolio = getPortfolio(portfolioId, context, dbConn);

            result = buildPortfolioDetails(portfolio, context, dbConn);
        } else {
            throw invalidPathException();
        }
    }

    @Override
    protected void handlePut(AppContext context, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        if (getPathDepth() == 2 || getPathDepth() == 4) {
            Long portfolioId = getLongParam("Portfolio");
            Long stepId = getLongParam("WorkflowStep");
            WorkflPortfolio portfolio = findPortfolio(portfolioId, false, context, dbConn);

            WorkflPfStep currentStep = null;
            if (stepId != null) {
                currentStep = getPortfolioStep(stepId, context, dbConn);
            }

            // portfolios with a bulk sign group are not locked
            if (portfolio.getBulkSignGroupId() != null) {
                return;
            }

            if (hasParam("UpdateLock")){
                lockPortfolio(portfolio, stepId, context, dbConn);
            }
            else {
                lockPortfolio(portfolio, currentStep, context, dbConn);
            }

            result = buildPortfolioDetails(portfolio, context, dbConn);
        } else {
            throw invalidPathException();
        }
    }

    @Override
    protected void handleDelete(AppContext context, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        if (getPathDepth() == 2 || getPathDepth() == 4) {
            Long portfolioId = getLongParam("Portfolio");
            Long stepId = getLongParam("WorkflowStep");
            WorkflPortfolio portfolio = getPortfolio(portfolioId, context, dbConn);

            updateLock(portfolio, stepId, true, context, dbConn);

            result = buildPortfolioDetails(portfolio, context, dbConn);
        } else {
            throw invalidPathException();
        }
    }

    private final Map<String, Object> buildPortfolioDetails(WorkflPortfolio portfolio, AppContext context, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        Map<String, Object> dto = new HashMap<>();

        dto.put("id", portfolio.getId());
        dto.put("portfolioid", portfolio.getId());
        dto.put("templateid", portfolio.getWorkflowTemplateId());
        dto.put("workflpfstatusid", portfolio.getPortfolioType());
        dto.put("portfoliostate", portfolio.getPortfolioSignMode());
        dto.put("lockedbyuserid", portfolio.getResubmissionId());

        WorkflowConf conf = getWorkflowConf(getOrgId(), context, dbConn);
        dto.put("portfoliocheckinterval", conf.getPortfolioCheckInterval());
        dto.put("portfoliolockduration", conf.getPortfolioLockDuration());

        Long extHash;
        if (this.accessChecker instanceof PortalExternalSession2) {
            extHash = ((PortalExternalSession2) this.accessChecker).getExternalHash();
        } else {
            extHash = getSessionHash();
        }

        dto.put("exthash", extHash);

        return dto;
    }

    /**
     * Check in and unlock the locked portfolios of a user.
     *
     * @param userId The userId of the user whose portfolios get unlocked. Must not be {@code null}.
     * @param context The app context of the request.
     * @param connection The SQL connection.
     */
    public Map<String, Object> checkInUserPortfolios(Long userId, AppContext context, Connection connection) throws ErrorCodeException, SQLException, StatusException {
        if (userId == null) {
            throw new ErrorCodeException("Cannot checkin (unlock) portfolios of user. UserIdId is null.", 400);
        }

        Logger.logInfo("Checking in (unlocking) all user portfolios of user with ID '" + userId + "'.");

        Map<String, Object> dto = new HashMap<>();

        PortfolioCleanupService cleanupService =
                new PortfolioCleanupService(context, getDbConfig());

        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setPortfolioSignMode(Integer.valueOf(7));
        portfolio.setResubmissionId(userId);

        List<WorkflPortfolio> portfolios = cleanupService.findByExample(portfolio, connection);

        for (WorkflPortfolio p : portfolios) {
            updateLock(p, false, context, connection);
            dto.put(String.valueOf(p.getId()), buildPortfolioDetails(p, context, connection));
        }

        return dto;
    }
}
