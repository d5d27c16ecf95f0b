/*
 * Drives the FIDO step of a multi-step login. GET gives the browser the request options for the
 * account's registered credentials; POST verifies the signed assertion the browser returns and, on
 * success, lets the auth session run its remaining steps. Both methods first require the session
 * to be in the LOGIN state for the FIDO method and otherwise return the session's forward-to-step
 * data. The account comes from the auth session's login ID, so an earlier step must already have
 * set it.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class FidoLoginHandler extends RestRequestHandler implements ProtectedPageHandler
{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return getAndPostMethods;
    }

    @Override
    protected void executeGet(AppContext ac, Connection con) throws ErrorCodeException
    {
        AbstractServerSession clientSession = getServerSession();
        // Because && binds tighter than ||, this sends the browser to "/" when the client session
        // exists and is logged in, when there is no session, or when the auth session is already
        // complete.
        if (clientSession != null && clientSession.isLoggedIn() || session == null || ((AuthSession) session).isComplete())
        {
            resultMap.clear();
            resultMap.put("sendredirect", "/");
            return;
        }

        AuthSession ads = (AuthSession) session;

        if (!AuthSession.isRequestAllowed(session, AuthSession.SessionState.LOGIN, LoginMethod.FIDO))
        {
            // The session is not at this step, so the response carries the session's forwarding
            // data instead of FIDO options.
            resultMap.putAll(ads.forwardToStep(AuthSession.SessionState.LOGIN, LoginMethod.FIDO));
            return;
        }

        prepareFidoLogin(ads.getLoginSecSignId(), con);
        Logger.logFine("Login: FIDO Login was prepared");
    }

    @Override
    protected void executePost(AppContext ac, Connection con) throws SQLException, StatusException, ErrorCodeException
    {
        AuthSession ads = (AuthSession) session;

        if (!AuthSession.isRequestAllowed(session, AuthSession.SessionState.LOGIN, LoginMethod.FIDO))
        {
            // Only a missing session gives a plain error; an existing session is forwarded to its
            // proper step.
            if (ads == null)
                throw new ErrorCodeException("This request is not allowed! Error code: LOGIN-RTL-C1");

            resultMap.putAll(ads.forwardToStep(AuthSession.SessionState.LOGIN, LoginMethod.FIDO));
            return;
        }

        session.touch();

        Logger.logFine("Login: attempting FIDO Login");
        // A false result, from a wrong type or a missing field, leaves resultMap unchanged without
        // an error, whereas a failed verification throws.
        if (authenticateFido(ads.getLoginSecSignId(), ac, con))
        {
            Logger.logFine("Login: FIDO Login was successful");
            String defaultServletPath = getDefaultServletPath(ads.getLoginSecSignId(), true, ac, con);
            // On success the auth session continues with its later steps and supplies the
            // response, given the account's default servlet path.
            resultMap.putAll(ads.runSteps(AuthSession.SessionState.LOGIN, LoginMethod.FIDO, defaultServletPath, this, ac, con));
        }
    }

    @Override
    protected void executePut(AppContext ac, Connection con) throws ErrorCodeException
    {
        throw createMethodNotAllowedException();
    }


    /**
     * Prepare a FIDO Login.
     *
     * @param secSignId
     *         The SecSign ID to log in.
     *
     * @param con
     *         Connection to the database.
     */
    private final void prepareFidoLogin(SecSignID secSignId, Connection con) throws ErrorCodeException
    {
        try
        {
            AppContext ac = AppContext.getDefault();
            FidoCredentialDao fidoDao = new FidoCredentialDao(ac, getAuthContext());
            String origin = getServerConfig().getOrigin();
            // Options are sent only when the account has at least one credential for the
            // configured relying-party id; otherwise the response holds success=true and no type.
            if (!fidoDao.findByOrgAndRpId(secSignId.getId(), getServerConfig().getRpId(), con).isEmpty())
            {
                PublicKeyCredentialRequestOptions requestOptions = FidoProtocol.createRequestOptions(origin, secSignId, null, fidoDao, con);
                resultMap.put("type", "authenticate");
                resultMap.put("requestOptions", requestOptions.toMap());
            }
            resultMap.put("success", true);
        }
        catch (Exception e)
        {
            // Any failure is logged with the user name and surfaced as an internal error.
            Logger.logException(e, "An error occured when preparing a Fido Login for user:'" + secSignId.getUserName() + "'");
            throw createInternalError("An error occured when preparing the Fido login", e);
        }
    }

    public boolean authenticateFido(SecSignID secSignId, AppContext ac, Connection con) throws ErrorCodeException
    {
        FidoCredentialDao fidoDao;

        String value = getParameter("type");
        // Only a POST whose type is "authenticate", in any case, is treated as an assertion.
        if (!"authenticate".equalsIgnoreCase(value))
        {
            return false;
        }

        String credentialId = getParameter("credentialId");
        String clientDataJson = getParameter("clientDataJSON");
        String authenticatorData = getParameter("authenticatorDataBase64");
        String signature = getParameter("signatureBase64");
        // The user handle is optional and is passed on even when null; the four values checked
        // below are required.
        String userHandleBase64 = getParameter("userHandleBase64");

        if (credentialId == null
                || clientDataJson == null
                || authenticatorData == null
                || signature == null)
        {
            return false;
        }

        try
        {
            fidoDao = new FidoCredentialDao(ac, getAuthContext());
            // Verification reports failure by throwing, so reaching the next line means the
            // assertion was accepted.
            FidoProtocol.verifyAuthentication(secSignId, credentialId, clientDataJson, authenticatorData, signature, userHandleBase64, fidoDao, con);
            return true;
        }
        catch (Exception ex)
        {
            throw new ErrorCodeException("Could not complete FIDO authentication.", ex);
        }
    }
}
