/*
 * Guards portfolio operations by the portfolio's sign-mode state. A call returns quietly when the
 * state is one the caller allows outright, or when it is allowed for the current user and that
 * user matches the portfolio's resubmission ID. Otherwise it throws a 500 ErrorCodeException whose
 * text depends on the state. The current user is the external user ID in a PortalExternalSession2
 * and the account ID in any other session. The portfolio type appears only in the log line and
 * error text.
 */
package seltato;

import java.util.Arrays;

import welroren.workflow.bo.WorkflPortfolio;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class PortfolioStatusChecker {

    @Injectable
    private SecSignSession context;

    /**
     * Passes -1 as the user state, which fails the > 0 test, so only the portfolio-wide state is
     * checked.
     */
    public void checkStatusAllowed(WorkflPortfolio portfolio, int allowedState) throws ErrorCodeException {
        this.checkStatusAllowedForUser(portfolio, allowedState, -1);
    }

    /**
     * The portfolio and its ID must be non-null. An allowed value of zero or less switches that
     * check off. Example: allowed 6, state 7, user-allowed 7 and a resubmission ID equal to the
     * session's account ID returns; with another resubmission ID it throws "is locked".
     */
    public void checkStatusAllowedForUser(WorkflPortfolio portfolio, int allowedPortfolioState, int allowedUserState) throws ErrorCodeException {
        int portfolioId = portfolio.getId().intValue();
        int portfolioType = portfolio.getPortfolioType();
        int portfolioState = portfolio.getPortfolioSignMode();
        Logger.logVerbose("Check status of portfolio with ID '" + portfolioId + "' with state '" + WorkflPfStatusDao.describeStatus(portfolioState) + "' and status '" + WorkflPfStatusDao.describeStatus(portfolioType) + "' for allowed " + allowedPortfolioState + " and user allowed " + allowedUserState + " states.");
        if (allowedPortfolioState > 0) {
            if (allowedPortfolioState == portfolioState) {
                return;
            }
        }
        if (allowedUserState > 0) {
            Long currentUserId = portfolio.getResubmissionId();
            if (this.context instanceof PortalExternalSession2) {
                if (currentUserId != null && currentUserId.equals(((PortalExternalSession2) this.context).getExternalUserId()) && portfolioState == allowedUserState) {
                    return;
                }
            } else {
                if (currentUserId != null && currentUserId.equals(this.context.getAccountId())) {
                    if (portfolioState == allowedUserState) {
                        return;
                    }
                }
            }
        }
        throwStatusError(portfolioId, portfolioState, portfolioType);
    }

    /**
     * Applies the same rules as checkStatusAllowedForUser to sets of states. A null array skips
     * that check and an empty array matches nothing, so with both arrays null every call throws.
     */
    public void checkStatusInArrays(WorkflPortfolio portfolio, int[] allowedPortfolioStates, int[] allowedUserStates) throws ErrorCodeException {
        int portfolioId = portfolio.getId().intValue();
        int portfolioType = portfolio.getPortfolioType();
        int portfolioState = portfolio.getPortfolioSignMode();
        Logger.logVerbose("Check status of portfolio with ID '" + portfolioId + "' with state '" + WorkflPfStatusDao.describeStatus(portfolioState) + "' and status '" + WorkflPfStatusDao.describeStatus(portfolioType) + "' for allowed " + Arrays.toString(allowedPortfolioStates) + " and user allowed " + Arrays.toString(allowedUserStates) + " states.");
        if (allowedPortfolioStates != null) {
            for (int allowedState : allowedPortfolioStates) {
                if (portfolioState == allowedState) {
                    return;
                }
            }
        }
        if (allowedUserStates != null) {
            Long currentUserId = portfolio.getResubmissionId();
            // The user match is tested before the states are scanned, so a null resubmission ID
            // never passes this branch.
            if (this.context instanceof PortalExternalSession2) {
                PortalExternalSession2 externalSession = (PortalExternalSession2) this.context;
                if (currentUserId != null && currentUserId.equals(externalSession.getExternalUserId())) {
                    for (int allowedState : allowedUserStates) {
                        if (portfolioState == allowedState) {
                            return;
                        }
                    }
                }
            } else {
                if (currentUserId != null && currentUserId.equals(this.context.getAccountId())) {
                    for (int allowedState : allowedUserStates) {
                        if (portfolioState == allowedState) {
                            return;
                        }
                    }
                }
            }
        }
        throwStatusError(portfolioId, portfolioState, portfolioType);
    }

    /**
     * Always throws. Case labels may follow default in a Java switch, so states 1, 3, 6 and 7 get
     * their own message and every other state gets the generic one naming state and status.
     */
    private static void throwStatusError(int portfolioId, int state, int status) throws ErrorCodeException {
        switch (state) {
            case 1:
                throw new ErrorCodeException("Workflow portfolio with ID '" + portfolioId + "' was not yet started.", 500);
            default:
                throw new ErrorCodeException("Workflow portfolio with ID '" + portfolioId + "' is in state '" + WorkflPfStatusDao.describeStatus(state) + "' and status '" + WorkflPfStatusDao.describeStatus(status) + "'", 500);
            case 3:
                throw new ErrorCodeException("Workflow portfolio with ID '" + portfolioId + "' is already finished or was rejected/denied/canceled.", 500);
            case 6:
                throw new ErrorCodeException("Workflow portfolio with ID '" + portfolioId + "' is already pending.", 500);
            case 7:
                throw new ErrorCodeException("Workflow portfolio with ID '" + portfolioId + "' is locked.", 500);
        }
    }
}
