/*
 * Runs the onboarding step in which a user sets a password, with all output going into the shared
 * resultMap. GET redirects visitors who have no session, have an active server session or are
 * already complete. It moves LDAP users on to their next step, and for the "pwpolicy" path it
 * returns the organisation's password policy. POST reads "newpwd", rejects a value equal to the
 * old password or refused by the policy, and stores it. It then deletes the user's UserIdOtpDao
 * records, expires a pending reset session and runs the next onboarding step. PUT is always
 * refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.PolicyType;

/**
 * Endpoint for setting the password during the onboarding.
 */
public class PasswordChangeStep extends RestRequestHandler implements ProtectedPageHandler {
    @Override
    protected Set<Integer> getAllowedMethods() {
        return ALLOWED_METHODS;
    }

    @Override
    protected void executeGet(final AppContext appContext, final Connection dbConnection) throws SQLException, StatusException, ErrorCodeException {
        final AbstractServerSession serverStatus = this.getCurrentServerSession();
        // The && binds first, so the redirect fires for an active server session, a missing
        // session or a complete AuthSession. The null test comes before the cast, so isComplete is
        // never called on null.
        if (serverStatus != null && serverStatus.isActive() || this.session == null || ((AuthSession) this.session).isComplete()) {
            // Anything gathered earlier is dropped, so the reply carries only the redirect.
            this.resultMap.clear();
            this.resultMap.put("sendredirect", "/");

            return;
        }

        final AuthSession authSession = (AuthSession) this.session;
        // There is no return after the LDAP branch. A pwpolicy request by an LDAP user therefore
        // still reaches the policy block below after the steps have run.
        if (authSession.isLdapUser()) {
            if (AuthSession.isRequestAllowed(this.session, AuthSession.SessionState.ONBOARDING, LoginMethod.PASSWORD)) {
                Logger.info("Login by LDAP: An LDAP user ended up at the password onboarding. Forwarded them to their next step.");

                final String nextStep = this.buildRedirectUrl((SecSignID) null, true, appContext, dbConnection);
                this.resultMap.putAll(authSession.runSteps(AuthSession.SessionState.ONBOARDING, LoginMethod.PASSWORD, nextStep, this, appContext, dbConnection));
            }
        }

        if (this.hasPathParams() && this.getParam(0).equalsIgnoreCase("pwpolicy")) {
            // Even a policy lookup must match the ONBOARDING/PASSWORD state; otherwise the session
            // is sent to whatever step it is really at.
            if (!AuthSession.isRequestAllowed(this.session, AuthSession.SessionState.ONBOARDING, LoginMethod.PASSWORD)) {
                this.resultMap.putAll(authSession.forwardToStep(AuthSession.SessionState.ONBOARDING, LoginMethod.PASSWORD));

                return;
            }

            final AccountService accBL = this.getAccountService();
            final PinTanAdmin pinTanAdmin;
            try {
                // The literal 2 is the same one that changePassword passes to isPasswordAllowed.
                pinTanAdmin = accBL.getPinTanAdmin(authSession.getOrgId(), 2, dbConnection);
            } catch (CodedAuthException e) {
                throw new StatusException("Could not get password policy from database: " + e.getMessage(), e);
            }

            if (pinTanAdmin != null) {
                // This assignment replaces the whole map instead of merging into it. When no
                // policy is found, the map is left as it was.
                this.resultMap = this.pinTanAdminToMap(pinTanAdmin, (PolicyType) null);
            }
        }
    }

    @Override
    protected void executePost(final AppContext appContext, final Connection dbConnection) throws ErrorCodeException {
        final AuthSession authSession = (AuthSession) this.session;
        // With a null session and a refused request, there is nothing to forward, so the request
        // fails with the LOGIN-RTL-P1 code.
        if (!AuthSession.isRequestAllowed(this.session, AuthSession.SessionState.ONBOARDING, LoginMethod.PASSWORD)) {
            if (authSession == null) {
                throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-P1");
            }

            this.resultMap.putAll(authSession.forwardToStep(AuthSession.SessionState.ONBOARDING, LoginMethod.PASSWORD));

            return;
        }

        // Without a "newpwd" parameter the POST does nothing and returns the map unchanged.
        if (hasParam("newpwd")) {
            final String newPassword = this.getParam("newpwd");
            if (StringUtils.isNullOrEmpty(newPassword)) {
                Logger.warn("The user '" + authSession.getUserName() + "' is trying to set an empty password!");

                this.resultMap.put("errormsg", "No password set!");
                return;
            }

            try {
                final String userName = authSession.getUserName();
                final SecSignID secSignId = this.findSecSignIdWithFlag(userName, authSession.getOrgId(), false, false, appContext, dbConnection);

                // A false result means changePassword has already put an "errormsg" into
                // resultMap. In that case the user stays on this step.
                if (this.changePassword(secSignId, newPassword, appContext, dbConnection)) {
                    Logger.info("Saved new password for user: " + userName);

                    // The records are deleted only after the new password is stored, so a refused
                    // password leaves them in place.
                    this.revokeSessions(secSignId.getUserIdId(), appContext, dbConnection);

                    // Invalidate the active reset request, if any
                    this.expireResetRequest(userName, appContext);

                    // Process the following step and add it to the result map
                    final String nextStep = this.buildRedirectUrl(authSession.getLoginSecSignId(), true, appContext, dbConnection);
                    this.resultMap.putAll(authSession.runSteps(AuthSession.SessionState.ONBOARDING, LoginMethod.PASSWORD, nextStep, this, appContext, dbConnection));
                } else {
                    Logger.info("Login: Failed to change the password for: " + userName);
                }
            } catch (final Exception e) {
                // Every failure in the block is wrapped as a 500, including the 400 that
                // changePassword throws for an empty password.
                throw new ErrorCodeException("Can't set new password", 500, e);
            }
        }
    }

    /**
     * Returns true only once the password has been written. It returns false after recording an
     * "errormsg" when the new password equals the old one or the policy refuses it.
     */
    protected boolean changePassword(final SecSignID secSignId, final String newPassword, final AppContext appContext, final Connection dbConnection) throws ErrorCodeException, StatusException {
        final String userName = secSignId.getUserName();
        Logger.debug("Update user password for secsignid  '" + userName + "'.");

        // Only compare with the old password if one is set
        boolean changePassword = true;
        final byte[] oldPasswordHash = Base64Codec.decode(secSignId.getPassword());
        final byte[] oldSalt = Base64Codec.decode(secSignId.getSalt());
        // The password counts as a first-time set only when both the hash and the salt are
        // missing. If only one of them is missing, the comparison with the old password is still
        // attempted.
        if (oldPasswordHash == null && oldSalt == null) {
            changePassword = false;
            Logger.info("There is no old password set in the db as the user sets the password for the first time.");
        }

        boolean passwordsAreIdentical = false;
        final SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, this.getAuthContext());
        if (changePassword) {
            try {
                // A true result here means the new password matches the stored one. If checking
                // throws, the error is logged, the flag stays false and the change goes ahead.
                passwordsAreIdentical = secSignIdBL.checkPassword(secSignId, newPassword, true, dbConnection);
            } catch (final CodedAuthException e) {
                Logger.logException(e, "Cannot validate password of user");
            }
        } else {
            Logger.info("Won't check the old password of the user, because none was set, yet.");
        }

        if (passwordsAreIdentical) {
            Logger.info("The new password for '" + secSignId.getUserName() + "' is identical to the old password.");
            this.resultMap.put("errormsg", "New and old password cannot be identical!");

            return false;
        }

        // executePost already returns early on empty input, so this check guards other callers of
        // this protected method.
        if (StringUtils.isNullOrEmpty(newPassword)) {
            throw new ErrorCodeException("Cannot update user password. New password is null or empty.", 400);
        }

        if (!this.getAccountService().isPasswordAllowed(newPassword, null, secSignId.getUserName(), null, 2, secSignId.getOrgId(), dbConnection)) {
            Logger.info("The new password for '" + secSignId.getUserName() + "' is not allowed according to password policy.");
            this.resultMap.put("errormsg", "The new password is not allowed!");

            return false;
        }

        try {
            secSignIdBL.updatePassword(secSignId, newPassword, false, dbConnection);
        } catch (final Exception e) {
            throw new ErrorCodeException("The password cannot be updated for '" + secSignId.getUserName() + "': " + e.getMessage(), 500, e);
        }

        return true;
    }

    @Override
    protected void executePut(AppContext appContext, Connection dbConnection) throws ErrorCodeException {
        // PUT is never supported on this endpoint.
        throw this.methodNotAllowedError();
    }

    /**
     * Deletes the UserIdOtpDao records keyed by the given user id, within the caller's connection.
     */
    private final void revokeSessions(final Long userId, final AppContext appContext, final Connection dbConnection) throws StatusException, SQLException {
        final UserIdOtpDao uiotpDao = new UserIdOtpDao(appContext, this.getAuthContext());
        uiotpDao.deleteByUserIdId(userId, dbConnection);
    }

    private final void expireResetRequest(final String userName, final AppContext appContext) {
        // Check for an active password reset request
        PasswordResetSession resetRequest = null;
        // The lookup is limited to this user, the effective organisation and the
        // PasswordResetSession type. The argument 15 is passed through as it stands.
        final List<PasswordResetSession> resetRequests = appContext.getSessionStore().findSessions(userName, 15, this.getEffectiveOrgId(), PasswordResetSession.class);

        if (resetRequests != null) {
            // Only the first match is expired; any further matching sessions are left as they are.
            // A null or empty list expires nothing.
            resetRequest = resetRequests.stream().findFirst().orElse(null);
        }

        if (resetRequest != null) {
            Logger.info("Login: A valid reset password request was found for '" + userName + "' and will be expired!");
            resetRequest.expire();
        }
    }

}
