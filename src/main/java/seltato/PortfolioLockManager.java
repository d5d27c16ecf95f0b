package seltato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Locks a portfolio for the change that the acting session makes in its request: a portfolio
 * checked out by another user (state 7, whose lock has not run out) is refused with 409, else the
 * row of the portfolio stays locked until the transaction of the request ends.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class PortfolioLockManager {

    /** Portfolio state of a portfolio checked out (locked) by a user. */
    private static final int LOCKED_STATE = 7;

    @Injectable
    private Connection connection;

    @Injectable
    private WorkflowConfigService2 configService;

    /**
     * @param actor  the session of the request
     * @param stepId the step the change is made on, or null
     */
    public void lock(WorkflPortfolio portfolio, AbstractServerSession actor, Long stepId) throws SQLException, ErrorCodeException {
        // External signers are matched by their external user id; without one userId is null, and
        // any other owner's lock refuses them.
        final Long userId = actor instanceof PortalExternalSession2 ? ((PortalExternalSession2) actor).getExternalUserId()
                : actor != null && actor.getUserIdObject() != null ? actor.getUserIdObject().getId() : null;
        // Only a lock in state 7 with an owner blocks; the owner itself and a lock that has run
        // out pass.
        if (portfolio.getPortfolioSignMode() != null && portfolio.getPortfolioSignMode().intValue() == LOCKED_STATE
                && portfolio.getResubmissionId() != null && !portfolio.getResubmissionId().equals(userId) && !isLockExpired(portfolio)) {
            throw new ErrorCodeException("The portfolio with ID '" + portfolio.getId() + "' is locked by another user.", 409);
        }
        Logger.logVerbose("Lock portfolio with ID '" + portfolio.getId() + "' for the change of user with ID '" + userId + "'"
                + (stepId != null ? " on step with ID '" + stepId + "'." : "."));
        // The row lock lasts until commit or rollback, so with auto-commit on it ends with the
        // statement.
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT workflPortfolioId FROM WorkflPortfolio WHERE workflPortfolioId = ? FOR UPDATE")) {
            select.setLong(1, portfolio.getId());
            // The result is not read; only the row lock matters.
            select.executeQuery().close();
        }
    }

    /** Whether the check-out of the portfolio has run out (see the lock duration of the organisation). */
    private boolean isLockExpired(WorkflPortfolio portfolio) throws ErrorCodeException {
        if (portfolio.getDateLocked() == null) {
            return false;
        }
        final Integer duration = configService.getWorkflowConfig(portfolio.getOrgId()).getPortfolioLockDuration();
        // The duration is added to dateLocked in milliseconds; null or non-positive never runs
        // out. Example: locked at 1000, duration 600000, runs out after 601000.
        return duration != null && duration.intValue() > 0
                && portfolio.getDateLocked().getTime() + duration.longValue() < System.currentTimeMillis();
    }
}
