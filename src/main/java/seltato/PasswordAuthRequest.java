package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Authenticate a user with his/her password.
 */
public class PasswordAuthRequest extends BaseWorkflowProtocolResource {

	@Override
	protected void doGet(final AppContext appContext, final Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	/**
	 * POST on the root path only; the purpose comes from the "WorkflowStepAccess" or
	 * "SignatureApproval" path part.
	 */
	@Override
	protected void doPost(final AppContext appContext, final Connection conn) throws SQLException, ErrorCodeException {
		if (this.isRootPath()) {
			// The password is read from "authpassword" or "password".
			final String password = this.getStringParam("authpassword", "password");

			// extract portfolio ID and workflow ID
			Long portfolioId;
			Long workflowStepId;
			// External portal sessions take portfolio and step from the session and must repeat
			// the session secret; a missing or different secret is a 400.
			if (this.userSession instanceof PortalExternalSession2) {
				// external signature portal sessions are authenticated by their secret and bound to one portfolio
				final PortalExternalSession2 spSess = (PortalExternalSession2) this.userSession;

				// not giving the secret in the parameters is a 400 error
				final String secret = this.getStringParam(new String[] { "secret" });
				if (secret == null) {
					throw new ErrorCodeException("The secret of the external signature portal session must be send as parameter 'secret'.", 400);
				} else if (spSess.getSecret().equals(secret) == false) {
					// giving a false secret is a 400 error
					throw new ErrorCodeException("The secret of the external signature portal session is different than the secret from the request.", 400);
				}

				portfolioId = spSess.getPortfolioId();
				workflowStepId = spSess.getWorkflowStepId();
			} else {
				portfolioId = getIdForPathPart("Portfolio");
				workflowStepId = getIdForPathPart("WorkflowStep");
			}

			// load the portfolio
			final WorkflPortfolio portfolio = this.getPortfolio(portfolioId, appContext, conn);

			// the step is only used if the signers of the portfolio are not ordered and a step is given
			WorkflPfStep step = null;
			if (BooleanUtils.isNullOrFalse(portfolio.getSignerAreOrdered()) && workflowStepId != null) {
				step = this.getPortfolioStep(workflowStepId, appContext, conn);
			}

			// extract type of authentication
			boolean isAccessCheck = false;
			// For ordered signers no auth requirement is recorded, but the purpose is checked all the
			// same, and a correct password marks it as passed with a null step.
			if (BooleanUtils.isNullOrFalse(portfolio.getSignerAreOrdered())) {
				if (matchesPath(new String[] { "WorkflowStepAccess" })) {
					this.getSignatureService().requireStepAccessAuth(portfolio, step);
					isAccessCheck = true;
				} else if (matchesPath(new String[] { "SignatureApproval" })) {
					this.getSignatureService().requireSignatureApprovalAuth(portfolio, step);
				} else {
					throw new ErrorCodeException("Unknown password auth purpose.");
				}
			} else if (matchesPath(new String[] { "WorkflowStepAccess" })) {
				isAccessCheck = true;
			} else if (!matchesPath(new String[] { "SignatureApproval" })) {
				throw new ErrorCodeException("Unknown password auth purpose.");
			}

			// prepare auth and check password
			final String ldapServerIdStr = this.getStringParam(new String[] { "ldapserverid" });
			// An empty ldapserverid means null; a non-numeric value makes Long.valueOf throw
			// NumberFormatException.
			final Long ldapServerId = StringUtils.isEmpty(ldapServerIdStr) ? null : Long.valueOf(ldapServerIdStr);
			final boolean result = this.getComponent(PasswordLoginResource.class, this).checkPassword(this.userSession.getLoginId(), password, this.getOrgId(), true, true, ldapServerId, false, appContext, conn);

			// mark step auth as passed if password was successful
			if (result) {
				if (isAccessCheck) {
					// when checking access
					this.getSignatureService().markStepAccessAuthPassed(portfolio, step);
				} else {
					// when checking the signature approval
					this.getSignatureService().markSignatureApprovalAuthPassed(portfolio, step);
				}
			}

			// return result
			this.resultMap.put("pwdcorrect", result);
		} else {
			throw wrongPathLengthError();
		}
	}

	@Override
	protected void doPut(final AppContext appContext, final Connection conn) throws ErrorCodeException {
		throw methodNotAllowedError();
	}

	@Override
	protected Set<Integer> getSupportedActions() {
		return postOnlyActions;
	}

}
