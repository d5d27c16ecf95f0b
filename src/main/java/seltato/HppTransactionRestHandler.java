/*
 * Lets a caller with the right permission start an authentication transaction for a user known by
 * an external GUID (POST with path parameter Start) and later poll its state (GET with Status).
 * Start looks up the single account mapped to userId, creates an auth session whose parameter list
 * carries the caller's transactionId and callbackUrl, and returns the challenge image and the
 * session id. Status repeats the lookup, fetches the account's auth session and, only when the
 * stored transactionId matches, maps the session state to pending, success, cancelled or error.
 * Both routes need redirect to be enabled and exactly one path parameter; otherwise they return
 * 400.
 */
package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class HppTransactionRestHandler extends RestRequestHandler

{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return getAndPostMethods;
    }

    @Override
    protected void executeGet(AppContext ac, Connection con) throws ErrorCodeException
    {
        // This gate comes before the permission check, so with redirect disabled every GET is a
        // 400 without checking permission.
        if (isRedirectEnabled() && getParamCount() == 1)
        {
            if (getParam(0).equalsIgnoreCase("Status"))
            {
                String requiredProvider = "welroren.secsignid.rest.hpp.v1.Transaction.status";

                // Status and Start each need their own provider permission, so a caller may be
                // allowed to poll without being allowed to start.
                if (!session.hasPermission(requiredProvider, (ProviderSupplier) ac, con))
                {
                    throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/" + getSimpleClassName()
                            , 401);
                }

                String userId = getParameter("userId");
                String deviceId = getParameter("deviceId");
                String transactionId = getParameter("transactionId");

                // Empty strings count as missing; deviceId is only echoed and logged, never used
                // for the lookup.
                if (userId == null || userId.isEmpty() ||
                        deviceId == null || deviceId.isEmpty() ||
                        transactionId == null || transactionId.isEmpty())
                {
                    throw new ErrorCodeException("Parameter userId, deviceId or transactionId not set. userId="
                            + userId + " deviceId=" + deviceId + " transactionId=" + transactionId, 400);
                }

                SecSignID secSignId = null;

                SecSignIdBL secSignIdBL = new SecSignIdBL(ac, getServerConfig());

                try
                {
                    // Exactly one account must match the GUID: none gives 404, more than one gives
                    // 500, and a lookup exception gives 500.
                    SecSignID[] secSignIdArray = secSignIdBL.findByExtGuid(userId, getOrganization(), con);
                    if (secSignIdArray != null && secSignIdArray.length > 0)
                    {
                        if (secSignIdArray.length > 1)
                        {
                            Logger.logError("Found multiple existing SecSign IDs '" + Arrays.toString(secSignIdArray) + "' for GUID '" + userId + "'.");
                            throw new ErrorCodeException("Found multiple existing SecSign IDs '" + Arrays.toString(secSignIdArray) + "' for GUID '" + userId + "'."
                                    , 500);
                        }
                        else
                        {
                            secSignId = secSignIdArray[0];
                            Logger.logVerbose("Found existing SecSign ID '" + secSignId.getUserName() + "' for extGUID '" + userId + "'.");
                        }
                    }
                    else
                    {
                        Logger.logError("Didn't found existing SecSign ID for extGUID '" + userId + "'.");
                        throw new ErrorCodeException("UserId " + userId + " is not registered", 404);
                    }
                }
                catch (ErrorCodeException e)
                {
                    // Rethrown unchanged so that the 404 and 500 above are not rewrapped by the
                    // generic catch below.
                    throw e;
                }
                catch (Exception e)
                {
                    Logger.logError("Could not look up the existing SecSign ID for extGUID '" + userId + "'.");
                    throw new ErrorCodeException("Could not look up the existing SecSign ID for extGUID '" + userId + "'.", 500, e);
                }

                Logger.logVerbose("Checking state of authentication session for SecSignID '" + secSignId.getUserName() + "', extGUID " + userId + ", deviceId '" + deviceId
                        + "' and transactionId '" + transactionId + "'");

                // The request values are echoed before the session lookup, so they are also
                // present when the status turns out to be error.
                resultMap.put("userId", userId);
                resultMap.put("deviceId", deviceId);
                resultMap.put("transactionId", transactionId);

                try
                {
                    // The auth session is found by account and organization, not by transaction
                    // id; the parameter check below is what ties it to the requested transaction.
                    AuthSessionResult authSessionResult = getAccountService().findAuthSession(secSignId.getUserName(), getOrganization(), con);

                    if (authSessionResult != null && authSessionResult.getAuthSession() != null)
                    {
                        AuthSession2 authSession2 = authSessionResult.getAuthSession();

                        // Test if the transactionId of the authSession fits to the given transactionId
                        // If not, some manipulation has happened
                        if (authSession2.getParameters() == null
                                || authSession2.getParameters().size() != 4
                                || !authSession2.getParameters().get(0).equals("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId")
                                || !authSession2.getParameters().get(1).equals(transactionId))
                        {
                            // Joins every stored parameter for the log; it stays null when the
                            // session has no parameter list.
                            String affectedTransactionIds = null;
                            if (authSession2.getParameters() != null)
                            {
                                affectedTransactionIds = "";
                                for (String transId: authSession2.getParameters())
                                {
                                    affectedTransactionIds += transId + ", ";
                                }
                            }

                            Logger.logError("The transactionId in the auth session is not equal to the transactionId given in the REST request. REST-transactionId="
                                    + transactionId + " AuthSession-transactionId=" + affectedTransactionIds);

                            // A mismatch is returned as status "error" with a normal response, not
                            // as an HTTP error.
                            resultMap.put("status", "error");
                        }
                        else
                        {
                            int authSessionState = getAccountService().getSessionStatus(authSession2.getId(), getOrganization()).getState();
                            // States 1 and 7 map to pending, 3 to success, 4 to cancelled, and any
                            // other value to error; for example, state 7 returns "pending".
                            switch (authSessionState)
                            {
                                case 1:
                                case 7:
                                    Logger.logVerbose("Transaction status: pending (authSessionState=" + authSessionState + ")");
                                    resultMap.put("status", "pending");
                                    break;
                                case 3:
                                    Logger.logVerbose("Transaction status: success");
                                    resultMap.put("status", "success");
                                    break;
                                case 4:
                                    Logger.logVerbose("Transaction status: cancelled");
                                    resultMap.put("status", "cancelled");
                                    break;
                                default:
                                    Logger.logVerbose("Transaction status: error (authSessionState=" + authSessionState + ")");
                                    resultMap.put("status", "error");
                            }
                        }
                    }
                    else
                    {
                        Logger.logError("No Auth Session found for SecSign ID");
                        // A missing auth session is also reported as status "error" rather than as
                        // an HTTP error.
                        resultMap.put("status", "error");
                    }
                }
                catch (Exception e)
                {
                    // Any exception while fetching the session or its state becomes a 500.
                    Logger.logWarning("Could not get the state of authentication session: " + e.getMessage());
                    throw new ErrorCodeException("Could not get the state of authentication session", 500, e);
                }
            }
            else
            {
                throw new ErrorCodeException("Parameters unknown", 400);
            }
        }
        else
        {
            throw new ErrorCodeException("Parameters unknown", 400);
        }
    }

    @Override
    protected void executePost(AppContext ac, Connection con) throws ErrorCodeException
    {
        // Same gate as GET: redirect must be enabled and exactly one path parameter given, or the
        // request is a 400.
        if (isRedirectEnabled() && getParamCount() == 1)
        {
            if (getParam(0).equalsIgnoreCase("Start"))
            {
                String requiredProvider = "welroren.secsignid.rest.hpp.v1.Transaction.start";

                if (!session.hasPermission(requiredProvider, (ProviderSupplier) ac, con))
                {
                    throw new ErrorCodeException("User '" + session.getUserName() + "' is not allowed to call REST request /rest/hpp/v1/" + getSimpleClassName()
                            , 401);
                }

                String userId = getParameter("userId");
                String deviceId = getParameter("deviceId");
                String transactionId = getParameter("transactionId");
                String callbackUrl = getParameter("callbackUrl");

                // All four values are required for Start, including callbackUrl, which Status
                // never reads.
                if (userId == null || userId.isEmpty() ||
                        deviceId == null || deviceId.isEmpty() ||
                        transactionId == null || transactionId.isEmpty() ||
                        callbackUrl == null || callbackUrl.isEmpty())
                {
                    throw new ErrorCodeException("Parameter userId, deviceId, callbackUrl or transactionId not set. userId="
                            + userId + " deviceId=" + deviceId + " transactionId=" + transactionId
                            + " callbackUrl=" + callbackUrl, 400);
                }

                SecSignID secSignId = null;

                SecSignIdBL secSignIdBL = new SecSignIdBL(ac, getServerConfig());

                try
                {
                    SecSignID[] secSignIdArray = secSignIdBL.findByExtGuid(userId, getOrganization(), con);
                    if (secSignIdArray != null && secSignIdArray.length > 0)
                    {
                        if (secSignIdArray.length > 1)
                        {
                            Logger.logError("Found multiple existing SecSign IDs '" + Arrays.toString(secSignIdArray) + "' for GUID '" + userId + "'.");
                            throw new ErrorCodeException("Found multiple existing SecSign IDs '" + Arrays.toString(secSignIdArray) + "' for GUID '" + userId + "'."
                                    , 500);
                        }
                        else
                        {
                            secSignId = secSignIdArray[0];
                            Logger.logVerbose("Found existing SecSign ID '" + secSignId.getUserName() + "' for extGUID '" + userId + "'.");
                        }
                    }
                    else
                    {
                        Logger.logError("Didn't found existing SecSign ID for extGUID '" + userId + "'.");
                        throw new ErrorCodeException("UserId " + userId + " is not registered", 404);
                    }
                }
                catch (ErrorCodeException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    Logger.logError("Could not look up the existing SecSign ID for extGUID '" + userId + "'.");
                    throw new ErrorCodeException("Could not look up the existing SecSign ID for extGUID '" + userId + "'.", 500, e);
                }

                // The organization's base URL is passed into the new auth session.
                String baseUrl = OrgConfigDao.getBaseUrl(getOrganization());

                Logger.logVerbose("Creating an authentication session for SecSignID '" + secSignId.getUserName() + "', extGUID "
                        + userId + ", deviceId '" + deviceId + "', callbackUrl '" + callbackUrl + "' and transactionId '" + transactionId + "'");

                // The order matters: Status reads the marker at index 0 and the transactionId at
                // index 1 and expects exactly four entries.
                List<String> ptParamList = new ArrayList<String>(2);
                ptParamList.add("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId");
                ptParamList.add(transactionId);
                ptParamList.add("welroren.secsignid.rest.hpp.v1.Transaction.CallbackURL");
                ptParamList.add(callbackUrl);

                try
                {
                    AuthSession2 authSession = createAuthSession(secSignId.getUserName(), "SecSign ID Server", baseUrl, "SecSign ID REST",
                            "SecSign ID Server", true, true, false, null, 0, ptParamList, null, con);

                    // The challenge image bytes are Base64-encoded so they fit into the text
                    // response.
                    resultMap.put("challengeImage", Base64Encoder.encode(authSession.getChallengeImage()));
                    resultMap.put("authSessionId", String.valueOf(authSession.getId()));
                    resultMap.put("userId", userId);
                    resultMap.put("deviceId", deviceId);
                    resultMap.put("transactionId", transactionId);
                }
                catch (ErrorCodeException e)
                {
                    // Only ErrorCodeException is caught here; it is rewrapped as a 500 naming the
                    // account.
                    throw new ErrorCodeException("Failed to create a log-in session for SecSign ID='" + secSignId.getUserName() + "'", 500, e);
                }
            }
            else
            {
                throw new ErrorCodeException("Parameters unknown", 400);
            }
        }
        else
        {
            throw new ErrorCodeException("Parameters unknown", 400);
        }
    }

    @Override
    protected void executePut(AppContext ac, Connection con) throws ErrorCodeException
    {
        // PUT is not supported for transactions.
        throw createMethodNotAllowedException();
    }
}
