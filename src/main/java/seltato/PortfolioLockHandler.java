package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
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
        // A GET without a session is refused with 403 before the portfolio is loaded.
        this.authorize(context, dbConn);

        // Path depths 2 and 4 are handled alike; both read the portfolio id from the Portfolio
        // parameter.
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
            // The false argument excludes deleted portfolios, so locking a deleted portfolio gives
            // 404.
            WorkflPortfolio portfolio = findPortfolio(portfolioId, false, context, dbConn);

            WorkflPfStep currentStep = null;
            if (stepId != null) {
                currentStep = getPortfolioStep(stepId, context, dbConn);
            }

            // portfolios with a bulk sign group are not locked
            if (portfolio.getBulkSignGroupId() != null) {
                return;
            }

            // With UpdateLock the raw step id is passed straight on; otherwise the WorkflPfStep
            // overload first rejects a step of another portfolio with 400.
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

            // DELETE releases only the caller's own lock, or another user's lock once it has
            // expired.
            updateLock(portfolio, stepId, true, context, dbConn);

            result = buildPortfolioDetails(portfolio, context, dbConn);
        } else {
            throw invalidPathException();
        }
    }

    /** Portfolio state of a portfolio checked out (locked) by a user. */
    private static final int LOCKED_STATE = 7;

    /**
     * Rejects the request with 403 when it carries no session.
     */
    private void authorize(AppContext context, Connection dbConn) throws ErrorCodeException {
        if (!checkAccess()) {
            throw new ErrorCodeException("Access denied: no session for REST url '" + getFullPath() + "'.", 403);
        }
    }

    /**
     * The user who takes or releases a lock: the external user of an external session, else the
     * session user.
     */
    private Long getLockUserId() {
        // External sessions lock under the external user id instead of the session user id.
        if (this.accessChecker instanceof PortalExternalSession2) {
            return ((PortalExternalSession2) this.accessChecker).getExternalUserId();
        }
        return getSessionUserId();
    }

    /**
     * Whether the lock of the portfolio has run out; a lock without date or a configuration
     * without duration never runs out.
     */
    private boolean isLockExpired(WorkflPortfolio portfolio, AppContext context, Connection dbConn) throws ErrorCodeException {
        // A lock without a date never expires.
        if (portfolio.getDateLocked() == null) {
            return false;
        }
        Integer duration = getWorkflowConf(portfolio.getOrgId(), context, dbConn).getPortfolioLockDuration();
        if (duration == null || duration.intValue() <= 0) {
            return false;
        }
        // The duration is added to milliseconds, so it is in milliseconds. For example, 600000
        // makes a lock expire ten minutes after dateLocked.
        return portfolio.getDateLocked().getTime() + duration.longValue() < System.currentTimeMillis();
    }

    /**
     * The portfolio with the given id (a deleted one only with includeDeleted); 404 when there is
     * none.
     */
    private WorkflPortfolio findPortfolio(Long portfolioId, boolean includeDeleted, AppContext context, Connection dbConn) throws SQLException, ErrorCodeException {
        WorkflPortfolio portfolio = loadPortfolio(portfolioId, context, dbConn);
        // A null portfolio type never counts as deleted.
        if (!includeDeleted && portfolio.getPortfolioType() != null && WorkflPfStatusDao.isDeletedStatus(portfolio.getPortfolioType())) {
            throw itemNotFoundError("Portfolio", portfolioId);
        }
        return portfolio;
    }

    /**
     * Checks out the portfolio for the session user, working on the given step, or renews the
     * lock the user already holds. A portfolio locked by another user is refused with 409 until
     * that lock runs out.
     */
    private void lockPortfolio(WorkflPortfolio portfolio, Long stepId, AppContext context, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        Long userId = getLockUserId();
        if (userId == null) {
            throw new ErrorCodeException("Cannot lock the portfolio with ID '" + portfolio.getId() + "'. The session has no user.", 403);
        }
        // The lock state is kept in portfolioSignMode, and the lock holder in resubmissionId.
        boolean locked = portfolio.getPortfolioSignMode() != null && portfolio.getPortfolioSignMode().intValue() == LOCKED_STATE;
        // A lock with no holder, the caller's own lock, or an expired lock can be taken; taking it
        // again renews dateLocked.
        if (locked && portfolio.getResubmissionId() != null && !userId.equals(portfolio.getResubmissionId())
                && !isLockExpired(portfolio, context, dbConn)) {
            throw new ErrorCodeException("The portfolio with ID '" + portfolio.getId() + "' is locked by another user.", 409);
        }
        Logger.logVerbose("Lock portfolio with ID '" + portfolio.getId() + "' for user with ID '" + userId + "'"
                + (stepId != null ? " working on step with ID '" + stepId + "'." : "."));
        WorkflPortfolio newValues = new WorkflPortfolio();
        newValues.setPortfolioSignMode(Integer.valueOf(LOCKED_STATE));
        newValues.setResubmissionId(userId);
        newValues.setDateLocked(new Date());
        writeLock(portfolio, newValues, context, dbConn);
    }

    /**
     * Checks out the portfolio for the session user working on the given step, which must belong
     * to the portfolio.
     */
    private void lockPortfolio(WorkflPortfolio portfolio, WorkflPfStep step, AppContext context, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        // A step whose portfolio id is null passes this check.
        if (step != null && step.getPortfolioId() != null && !step.getPortfolioId().equals(portfolio.getId())) {
            throw new ErrorCodeException("The step with ID '" + step.getId() + "' is not a step of the portfolio with ID '" + portfolio.getId() + "'.", 400);
        }
        lockPortfolio(portfolio, step != null ? step.getId() : null, context, dbConn);
    }

    /**
     * Releases the lock of the portfolio held for the given step.
     *
     * @param ownerOnly true when only the user holding the lock may release it (while it lasts)
     */
    private void updateLock(WorkflPortfolio portfolio, Long stepId, boolean ownerOnly, AppContext context, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        // An unlocked portfolio is left as it is, with no error and no owner check.
        if (portfolio.getPortfolioSignMode() == null || portfolio.getPortfolioSignMode().intValue() != LOCKED_STATE) {
            return;
        }
        // With ownerOnly false, as in check-in, the holder is not compared at all.
        if (ownerOnly && portfolio.getResubmissionId() != null && !portfolio.getResubmissionId().equals(getLockUserId())
                && !isLockExpired(portfolio, context, dbConn)) {
            throw new ErrorCodeException("The portfolio with ID '" + portfolio.getId() + "' is locked by another user.", 409);
        }
        Logger.logVerbose("Unlock portfolio with ID '" + portfolio.getId() + "'"
                + (stepId != null ? " after work on step with ID '" + stepId + "'." : "."));
        WorkflPortfolio newValues = new WorkflPortfolio();
        // A null portfolio type falls back to status 1 before it is mapped to its status group.
        int status = portfolio.getPortfolioType() != null ? portfolio.getPortfolioType().intValue() : 1;
        newValues.setPortfolioSignMode(Integer.valueOf(WorkflPfStatusDao.toStatusGroup(status)));
        // Holder and lock date are cleared as null attributes; writeLock then copies those nulls
        // from newValues into the object.
        newValues.setNullAttributes(new String[] {"resubmissionID", "dateLocked"});
        writeLock(portfolio, newValues, context, dbConn);
    }

    /**
     * Releases the lock of the portfolio, whatever step it was held for.
     */
    private void updateLock(WorkflPortfolio portfolio, boolean ownerOnly, AppContext context, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        updateLock(portfolio, null, ownerOnly, context, dbConn);
    }

    /**
     * Writes the lock values into the portfolio's row and into the portfolio object.
     */
    private void writeLock(WorkflPortfolio portfolio, WorkflPortfolio newValues, AppContext context, Connection dbConn) throws SQLException, StatusException {
        PortfolioCleanupService cleanupService = new PortfolioCleanupService(context, getDbConfig());
        WorkflPortfolio selection = new WorkflPortfolio();
        selection.setId(portfolio.getId());
        long updated = cleanupService.updatePortfolio(newValues, selection, dbConn);
        // Exactly one row must change; any other count is raised as an SQLException.
        if (updated != 1L) {
            throw new SQLException("Updated " + updated + " entries in table WorkflPortfolio for portfolio with ID '" + portfolio.getId() + "'. Must be exactly one!");
        }
        // The object is changed only after the row update succeeded, so buildPortfolioDetails
        // reports the stored state.
        portfolio.setPortfolioSignMode(newValues.getPortfolioSignMode());
        portfolio.setResubmissionId(newValues.getResubmissionId());
        portfolio.setDateLocked(newValues.getDateLocked());
    }

    private final Map<String, Object> buildPortfolioDetails(WorkflPortfolio portfolio, AppContext context, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        Map<String, Object> dto = new HashMap<>();

        dto.put("id", portfolio.getId());
        dto.put("portfolioid", portfolio.getId());
        dto.put("templateid", portfolio.getWorkflowTemplateId());
        dto.put("workflpfstatusid", portfolio.getPortfolioType());
        dto.put("portfoliostate", portfolio.getPortfolioSignMode());
        dto.put("lockedbyuserid", portfolio.getResubmissionId());

        // Check interval and lock duration come from the configuration of the session's org.
        WorkflowConf conf = getWorkflowConf(getOrgId(), context, dbConn);
        dto.put("portfoliocheckinterval", conf.getPortfolioCheckInterval());
        dto.put("portfoliolockduration", conf.getPortfolioLockDuration());

        // This follows getLockUserId: external sessions report the external hash, others the
        // session hash.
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
        portfolio.setPortfolioSignMode(Integer.valueOf(LOCKED_STATE));
        portfolio.setResubmissionId(userId);

        // The query by example matches every portfolio in locked state that this user holds.
        List<WorkflPortfolio> portfolios = cleanupService.findByExample(portfolio, connection);

        for (WorkflPortfolio p : portfolios) {
            // ownerOnly is false, so the user's locks are released whoever calls this and whether
            // or not they have expired.
            updateLock(p, false, context, connection);
            // Results are keyed by portfolio id as a string; the map is empty when the user holds
            // no locks.
            dto.put(String.valueOf(p.getId()), buildPortfolioDetails(p, context, connection));
        }

        return dto;
    }
}
