/*
 * Runs a transaction release through the inherited auth session handling: GET with no path
 * parameter resolves exactly one user and starts a session, GET with one numeric parameter queries
 * its state, and PUT with one numeric parameter cancels it. Starting links the new auth session
 * into a joint session opened with type 8 and logs the transaction title. The state and cancel
 * calls look sessions up by key with that same type and the effective organization. Each entry
 * point first checks its own permission and throws 403 when it is missing.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

/**
 * Provides TransactionRelease API for SecSign ID users.
 */
public class TransactionReleaseHandler extends AuthSessionStateHandler
{
    /**
     * Dispatches on the number of path parameters: zero starts, one queries state, and anything
     * more is rejected as a wrong parameter count.
     */
    @Override
    protected void executeGet(final AppContext appContext, final Connection conn) throws StatusException, ErrorCodeException
    {
        // startAuthSession
        if (getParamCount() < 1)
            resultMap = startTransactionRelease(appContext, conn);

        // getAuthSessionState
        else if (getParamCount() == 1)
        {
            // A non-numeric path parameter makes Long.parseLong throw NumberFormatException out of
            // this method.
            final long authenticationId = Long.parseLong(getParam(0));
            resultMap = getAuthSessionStatus(authenticationId, appContext, conn);
        }

        else
            throw wrongParameterCountError();
    }

    @Override
    protected void executePut(final AppContext appContext, final Connection conn) throws StatusException, ErrorCodeException
    {
        // Only the one-parameter form is accepted, and that parameter is the numeric session key
        // used for the cancel.
        if (getParamCount() == 1)
        {
            final long authenticationId = Long.parseLong(getParam(0));
            resultMap = cancelTransactionRelease(authenticationId, appContext, conn);
        }
        else
            throw wrongParameterCountError();
    }

    /**
     * Resolves the SecSign ID name from exactly one identifying parameter, builds the auth
     * parameters, and on success wraps the auth session in a joint session.
     */
    private final Map<String, Object> startTransactionRelease(final AppContext appContext, final Connection conn) throws ErrorCodeException
    {
        if (!accessChecker.checkPermission("welroren.secsignid.rest.v2.TransactionRelease.startTransactionRelease", appContext, conn))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to start transaction release authentication for a secsign id.", HttpStatusCodes.CODE_403_FORBIDDEN);

        String secSignIdName = getParameter("secsignid");
        final String username = getParameter("username");
        final String extguid = getParameter("guid");
        final String extpersonid = getParameter("personid");

        // It is important that only one parameter is given in the request
        int count = 0;
        // Each non-null parameter adds one, so secsignid=a with guid=b gives 2 and is rejected
        // with 400, while no parameter at all gives 0 and is rejected with its own message.
        count += secSignIdName != null ? 1 : 0;
        count += username != null ? 1 : 0;
        count += extguid!= null ? 1 : 0;
        count += extpersonid != null ? 1 : 0;

        if (count == 0)
            throw new ErrorCodeException("Cannot request an authentication session. None of the username parameters is set.", HttpStatusCodes.CODE_400_BAD_REQUEST);
        else if (count != 1)
            throw new ErrorCodeException("Cannot request an authentication session. More than one username parameters is specified: secsignid=" + secSignIdName + ", username=" + username + ", extguid=" + extguid + ", extpersonid=" + extpersonid, HttpStatusCodes.CODE_400_BAD_REQUEST);

        // A directly given secsignid skips the lookup, while each of the other three identifiers
        // is mapped to a SecSign ID name within the effective organization.
        if (secSignIdName == null)
        {
            try
            {
                SecSignID[] secSignIDs;
                SecSignIdBL secSignIdBL = new SecSignIdBL(appContext, getAuthContext());
                UserStatusService userStatusService = new UserStatusService(appContext, getAuthContext());
                if (username != null)
                {
                    // A null result is a 400 and a single match is used as it is; several matches
                    // are narrowed to the active one, and if none is active the request fails with
                    // 400 naming the match count.
                    secSignIDs = secSignIdBL.findByExtUserName(username, getEffectiveOrgId(), conn);
                    if (secSignIDs == null)
                        throw new ErrorCodeException("Cannot request an authentication session for transaction release. No SecSignID found for extern username '" + username + "'.", HttpStatusCodes.CODE_400_BAD_REQUEST);
                    else if (secSignIDs.length != 1)
                    {
                        SecSignID activeSecSignId = userStatusService.findActiveSecSignId(secSignIDs, conn);
                        if (activeSecSignId == null)
                            throw new ErrorCodeException("Cannot request an authentication session for transaction release. Found " + secSignIDs.length + " SecSignID users for extern username '" + username + "'.", HttpStatusCodes.CODE_400_BAD_REQUEST);
                        else
                            secSignIdName = activeSecSignId.getUserName();
                    }
                    else
                        secSignIdName = secSignIDs[0].getUserName();
                }
                else if (extguid != null)
                {
                    // Same resolution rule as for the external user name, applied to the external
                    // GUID.
                    secSignIDs = secSignIdBL.findByExtGuid(extguid, getEffectiveOrgId(), conn);
                    if (secSignIDs == null)
                        throw new ErrorCodeException("Cannot request an authentication session for transaction release. No SecSignID found for extern guid '" + extguid + "'.", HttpStatusCodes.CODE_400_BAD_REQUEST);
                    else if (secSignIDs.length != 1)
                    {
                        SecSignID activeSecSignId = userStatusService.findActiveSecSignId(secSignIDs, conn);
                        if (activeSecSignId == null)
                            throw new ErrorCodeException("Cannot request an authentication session for transaction release. Found " + secSignIDs.length + " SecSignID users for extern guid '" + extguid + "'.", HttpStatusCodes.CODE_400_BAD_REQUEST);
                        else
                            secSignIdName = activeSecSignId.getUserName();
                    }
                    else
                        secSignIdName = secSignIDs[0].getUserName();
                }
                else if (extpersonid != null)
                {
                    // Same rule again, applied to the external person id.
                    secSignIDs = secSignIdBL.findByExtPersonId(extpersonid, getEffectiveOrgId(), conn);
                    if (secSignIDs == null)
                        throw new ErrorCodeException("Cannot request an authentication session for transaction release. No SecSignID found for extern person id '" + extpersonid + "'.", HttpStatusCodes.CODE_400_BAD_REQUEST);
                    else if (secSignIDs.length != 1)
                    {
                        SecSignID activeSecSignId = userStatusService.findActiveSecSignId(secSignIDs, conn);
                        if (activeSecSignId == null)
                            throw new ErrorCodeException("Cannot request an authentication session for transaction release. Found " + secSignIDs.length + " SecSignID users for extern person id '" + extpersonid + "'.", HttpStatusCodes.CODE_400_BAD_REQUEST);
                        else
                            secSignIdName = activeSecSignId.getUserName();
                    }
                    else
                        secSignIdName = secSignIDs[0].getUserName();
                }
            }
            catch (Exception ex)
            {
                // Exceptions raised during the lookups are rethrown as 400 with the cause's
                // message appended and the cause attached.
                throw new ErrorCodeException("Cannot request an authentication session for transaction release: " + ex.getMessage(), HttpStatusCodes.CODE_400_BAD_REQUEST, ex);
            }
        }

        // The inherited authSession field is read right after this call, so the null check that
        // follows depends on this call having run first.
        Map<String, Object> resultMap = super.buildAuthParams(secSignIdName, appContext, conn);

        // then link it to the JointAuthSession if everything was alright
        if (authSession != null)
        {
            // The joint session is opened without an access checker and with type 8, the same
            // value later passed to findSessionByKey when querying or cancelling.
            final JointAuthSession jas = (JointAuthSession) openSession(null, secSignIdName, 8, false);
            jas.setParticipants(Collections.singletonList(authSession));

            // Log the transaction title
            final String transactionTitle = getParameter("transactiontitle");
            // The title comes straight from the optional transactiontitle parameter and is not
            // checked for null here.
            logTransaction(transactionTitle, jas, appContext, conn);
        }
        else if (resultMap.get("exception") == null)
            throw new ErrorCodeException("Could not create an authentication session for transaction", HttpStatusCodes.CODE_500_INTERNAL_SERVER_ERROR);

        // When no auth session exists but the map carries an exception entry, that map is returned
        // as it is instead of failing with 500.
        return resultMap;
    }

    private final Map<String, Object> getAuthSessionStatus(final long requestId, final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException
    {
        if (!accessChecker.checkPermission("welroren.secsignid.rest.v2.TransactionRelease.getTransactionReleaseState", appContext, conn))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get state of transaction release for a secsign id.", HttpStatusCodes.CODE_403_FORBIDDEN);

        // The key is the id from the path, the lookup is limited to type 8 and the effective
        // organization, and its result is passed on unchanged to the inherited state query.
        AbstractServerSession session = appContext.getSessionRepository().findSessionByKey(requestId, 8, getEffectiveOrgId());

        return super.queryAuthSessionState(requestId, session, appContext, conn);
    }

    private final Map<String, Object> cancelTransactionRelease(final long id, final AppContext appContext, final Connection conn) throws ErrorCodeException, StatusException
    {
        if (!accessChecker.checkPermission("welroren.secsignid.rest.v2.TransactionRelease.cancelTransactionRelease", appContext, conn))
            throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to cancel transaction release authentication for a secsign id.", HttpStatusCodes.CODE_403_FORBIDDEN);

        // Looks the session up the same way as the state query before the inherited cancel runs.
        final AbstractServerSession session = appContext.getSessionRepository().findSessionByKey(id, 8, getEffectiveOrgId());

        return cancelAuthSession(id, session, appContext, conn);
    }
}
