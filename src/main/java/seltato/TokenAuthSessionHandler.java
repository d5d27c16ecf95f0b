/*
 * Adds permission checks in front of the inherited auth session handling and issues tokens once a
 * GET state query finds auth state 3. GET with no path parameter is checked as a start, GET with
 * one parameter as a state query and PUT with one parameter as a cancel, and each then defers to
 * the superclass.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Provides TokenAuthSession calls for SecSign ID users.
 */
public class TokenAuthSessionHandler extends AuthSessionStateHandler
{
    @Override
    protected void executeGet(final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        // Only zero or one path parameter leads to a permission check here, so other counts reach
        // the inherited GET without a check from this class.
        if (getParamCount() < 1)
        {
            // startAuthSession
            if (!accessChecker.checkPermission("welroren.secsignid.rest.v2.TokenAuthSession.startTokenAuthSession", appContext, conn))
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to create token auth session.", HttpStatusCodes.CODE_403_FORBIDDEN);
        }
        else if (getParamCount() == 1)
        {
            // getAuthSessionState
            if (!accessChecker.checkPermission("welroren.secsignid.rest.v2.TokenAuthSession.getTokenAuthSessionState", appContext, conn))
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get token auth session state.", HttpStatusCodes.CODE_403_FORBIDDEN);
        }

        super.executeGet(appContext, conn);

        // Issue the tokens for the user when the auth session state is 3
        if (getParamCount() == 1 && authState == 3)
        {
            // The user name is read from the result map that the inherited GET has just filled, so
            // this must stay after the super call.
            final String secSignIdName = (String)resultMap.get("secsignidusername");
            issueTokens(appContext, conn, secSignIdName);
        }
    }

    @Override
    protected void executePut(final AppContext appContext, final Connection conn) throws SQLException, StatusException, ErrorCodeException
    {
        if (getParamCount() == 1)
        {
            if (!accessChecker.checkPermission("welroren.secsignid.rest.v2.TokenAuthSession.cancelTokenAuthSession", appContext, conn))
                throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to cancel token auth session.", HttpStatusCodes.CODE_403_FORBIDDEN);
        }
        super.executePut(appContext, conn);
    }
}
