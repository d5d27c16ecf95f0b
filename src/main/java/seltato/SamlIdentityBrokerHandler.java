/*
 * Serves the SAML broker side, where a remote SAML identity provider authenticates users for this
 * server, and also serves the service provider metadata for such a provider. dispatchRequest
 * chooses between broker calls and metadata by request path. Broker calls run in one database
 * transaction opened by processIdentityBrokerRequest, which commits after handleIdentityBrokerCall
 * returns and aborts if it throws. handleIdentityBrokerCall branches into authorization (redirect
 * to the provider with an AuthnRequest), login (check the SAMLResponse, match it to a sent
 * request, map or onboard a local user, open a session and redirect) and logout (end the session
 * and redirect). Paths that only send a failure and return still lead to a commit, while thrown
 * OidcUrlExceptions lead to the abort.
 */
package seltato;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SamlAttrSource;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.UserStatus;

/**
 * Implements the SAML identity broker endpoints and the SAML service provider
 * metadata endpoint.
 */

public class SamlIdentityBrokerHandler extends SecSignIdWebServer {

    protected SamlIdentityBrokerHandler(ServerConnection securityContext, HttpRequest3 requestContext,
            RequestPath requestPath, Long orgId, AbstractServerSession sessionInfo) {
        super(securityContext, requestContext, requestPath, orgId, sessionInfo);

    }

    /**
     * Called to process an HTTP or HTTPS request.
     */

    @Override
    protected void dispatchRequest() {

        // A path that is neither a broker endpoint nor the SP metadata path falls through, and
        // this method sends no response for it.
        if (requestPath.isSamlBrokerEndpoint()) {
            processIdentityBrokerRequest();
        } else if (requestPath.isSamlServiceProviderMeta()) {
            sendSpMetadata();
        }

    }

    /**
     * Opens a database connection, handles the identity broker call and commits
     * the transaction.
     */

    private final void processIdentityBrokerRequest() {

        AppContext ctx = AppContext.getInstance();
        Connection conn = null;

        // The commit runs whenever handleIdentityBrokerCall returns normally, and that includes
        // early returns after sendFailure, so changes made before such a return are committed.
        try {

            // Open a database connection.

            conn = openConnection(ctx);

            // Process the request.

            handleIdentityBrokerCall(conn);

            // Commit the changes.

            ctx.commit(conn);

        } catch (Exception e) {

            // Every exception is handed to ctx.abort with the connection instead of committing;
            // this includes the OidcUrlExceptions thrown for unreadable responses, duplicate
            // external usernames or session failures.
            ctx.abort(conn, "SAML Identity Broker request failed", e);

        } finally {

            // Return the database connection to its pool.

            ctx.release(conn);
        }
    }

    /**
     * Sends the SAML Service Provider Metadata for the requested identity
     * provider.
     */

    private final void sendSpMetadata() {

        String ipName = null;
        Long orgID = getOrgId();

        final AppContext ctx = AppContext.getInstance();
        // The IdP name is the rest of the path after the fixed prefix and is used unchanged for
        // the lookup; for example, SamlServiceProviderMeta/corp gives ipName corp.
        ipName = getPath().getPath().substring("SamlServiceProviderMeta/".length());

        try {
            // This uses the named secpkidb connection rather than the transactional connection of
            // the broker calls, and no commit is made here.
            final TrackedConnection ptc = ctx.getNamedConnection("secpkidb");

            SamlIdentityBroker brokerHelper = new SamlIdentityBroker(orgID, ptc, ipName);

            Logger.logVerbose("SAML SP Meta Request for the IDP '" + ipName + "'.");

            // An unknown provider gets a 400 error body sent as text, not an exception, so only
            // the caught exception types below produce the 500 responses.
            if (brokerHelper.getIdentityProvider() == null) {
                final String notFound = "No SAML IDP '" + ipName + "' found.";
                Logger.logWarning(notFound);
                sendText(buildErrorResponse(400, notFound));

                return;
            }

            SamlIdentityProv idp = brokerHelper.getIdentityProvider();

            // The service URL is built for the organisation and the request language, then passed
            // with the base URL and the provider to the metadata builder.
            String serviceUrl = getIdServerClient().buildServiceUrl(orgID, getLanguage(), ptc);

            //
            // create SPDescriptor
            //

            XmlElement ssodescriptor = SamlSpMetadataBuilder.buildSpMetadata(
                    OrgConfigDao.getBaseUrl(orgID),
                    idp,
                    serviceUrl);

            // The descriptor is serialised to XML and sent as the whole response body.
            String spdescriptor = ssodescriptor.toXml();

            sendText(spdescriptor);

        } catch (SamlException | ParseException e) {

            // The 500 responses name only the exception class, not its message, and exceptions of
            // other types are not caught here and propagate to the caller.
            Logger.logError(e.getClass() + " on sending SAML SP Meta Data for IDP " + ipName);
            sendText(buildErrorResponse(500, e.getClass() + " for identityProvider"));

        } catch (NullPointerException e) {

            Logger.logError("NullPointerException on get SAML SP Meta Data for IDP " + ipName);
            sendText(buildErrorResponse(500, "NullPointerException for identityProvider"));

        } catch (SQLException e) {

            Logger.logError("SQLException on get SAML SP Meta Data for IDP " + ipName);
            sendText(buildErrorResponse(500, "SQLException for identityProvider"));
        }
    }

    /**
     * Handles the authorization, login and logout calls of the SAML identity
     * broker.
     */

    private final void handleIdentityBrokerCall(Connection conn) throws OidcUrlException {

        Long orgId = getOrgId();

        final AppContext ctx = AppContext.getInstance();

        final HttpRequest3 context = getRequestContext();

        // The secsign-target-path cookie holds a dashboard sub-path chosen before the login.
        String path = context.getCookieValue("secsign-target-path");

        // The organisation base URL is also the prefix of the test-login redirect and the base
        // against which isLocalTarget checks a RelayState.
        String dashboardServerPath = OrgConfigDao
                .getBaseUrl(orgId);
        // A cookie value that is null, a single space or a single slash counts as no route.
        boolean hasRouteToDashboard = (path != null) && !path.equals(" ") && !path.equals("/");
        if (hasRouteToDashboard)
            Logger.logVerbose("Process SAML Identity Broker Call for post login url '" + path + "'");

        String postLoginUrl;
        if (hasRouteToDashboard) {

            postLoginUrl = dashboardServerPath + path;
        } else {

            postLoginUrl = dashboardServerPath;
        }

        // License.

        if (!ctx.getLicense().isSamlIdpAllowed()) {
            // Without the license flag, the call returns before any branch runs: no response is
            // sent, and the caller still commits.
            Logger.logError("Using a SAML IdP is not enabled in the license file.");
            return;
        }

        // The authorization branch starts an SP-initiated login by redirecting the browser to the
        // provider with a freshly built AuthnRequest.
        if (requestPath.isSamlBrokerAuthorization()) {

            //
            // Handle a broker authorization
            //

            String ipName = requestPath.getPath().substring("SamlIdentityBrokerAuthorization/".length());
            Logger.logVerbose("SAML Auth Request with the IDP '" + ipName + "'.");
            // In each branch, a null getIdentityProvider result on the helper is the case of an
            // unknown provider name for this organisation.
            SamlIdentityBroker brokerHelper = new SamlIdentityBroker(orgId, conn, ipName);
            if (brokerHelper.getIdentityProvider() == null) {

                final String notFound = "No SAML IDP '" + ipName + "' found.";

                Logger.logWarning(notFound);

                sendFailure(notFound, null, conn);
                return;
            }

            //
            // create auth request and send it to provider
            //

            boolean testLogin = false;
            // Only the text true, in any letter case, marks a test login, because
            // Boolean.parseBoolean returns false for every other value, including null.
            if (Boolean.parseBoolean(getParameter(new String[] { "testlogin" }))) {
                testLogin = true;
                Logger.logVerbose("This is a SAML test login");
            }

            AbstractServerSession session = getServerSession();

            String redirectUrl = null;

            // An SSO redirect URL is taken only from an AuthSession whose value has text;
            // otherwise null is passed to the URL builder.
            if (session instanceof AuthSession) {
                AuthSession oidcSession = (AuthSession) session;
                if (StringUtils.hasText(oidcSession.getSsoRedirectUrl()))
                    redirectUrl = oidcSession.getSsoRedirectUrl();
            }

            String samlRequest;
            try {
                // The AuthnRequest is built first and then wrapped into the redirect URL with the
                // provider's assertion consumer attribute, its name and the test-login flag. IO or
                // SAML failures become OidcUrlException code 6, which makes the caller abort.
                samlRequest = RedirectUrlBuilder.buildRedirectUrl(
                        RedirectUrlBuilder.buildAuthnRequest(brokerHelper.getIdentityProvider(), orgId),
                        redirectUrl,
                        orgId,
                        brokerHelper.getIdentityProvider().getAssertConsAttr(),
                        brokerHelper.getIdentityProvider().getName(),
                        testLogin,
                        null);

            } catch (IOException | SamlException e) {
                Logger.logException(e);
                throw new OidcUrlException("SAML Identity Broker '" + ipName + "' Login Call encountered an problem"
                        + " while generating a SAML Request. " + e.getMessage(), 6);
            }

            // A 303 status makes the browser follow the redirect with GET.
            sendRedirect(samlRequest, 303, null);

        } else if (requestPath.isSamlBrokerLogin()) {

            //
            // Accept the provider's authentication reply.
            //

            String strResponse = context.getParameter("SAMLResponse");
            // In the login branch, the provider is identified by the URL suffix after
            // SamlIdentityBrokerLogin/, not by anything inside the response.
            String ipName = requestPath.getPath().substring("SamlIdentityBrokerLogin/".length());
            Logger.logVerbose("SAML Login Request with the IDP '" + ipName + "'.");
            SamlIdentityBroker brokerHelper = new SamlIdentityBroker(orgId, conn, ipName);
            if (brokerHelper.getIdentityProvider() == null) {
                final String notFound = "No SAML IDP '" + ipName + "' found.";
                Logger.logWarning(notFound);
                sendFailure(notFound, null, conn);
                return;
            }

            // The missing-response check runs only after the provider lookup, so an unknown
            // provider is reported first. An absent SAMLResponse throws code 7 instead of sending
            // a failure page.
            if (strResponse == null) {
                Logger.logError("SAML Identity Broker Login Call encountered an error."
                        + " The received SAML response is empty. Abort Login call");
                throw new OidcUrlException("SAML Response is not valid", 7);
            }

            //
            // Get SAML provider metadata signer
            //

            List samlProviderMetadataSigner = null;
            // The provider's logout URI field serves as the metadata location. When it is set, the
            // signing certificates come from the metadata cache, and failing to get them aborts
            // with code 6. When it is empty, the certificate list stays null and only a warning is
            // logged.
            if (brokerHelper.getIdentityProvider().getLogoutUri() != null && !brokerHelper.getIdentityProvider().getLogoutUri().isEmpty()) {
                try {
                    SamlMetadata metadataObject = SamlMetadataCache.getMetadata(brokerHelper.getIdentityProvider().getLogoutUri());
                    samlProviderMetadataSigner = metadataObject.getSigningCerts();
                } catch (Exception e) {
                    Logger.logException(e);

                    Logger.logError("Can't get SAML Metadata from URL " + brokerHelper.getIdentityProvider().getLogoutUri()
                            + " for SAML IdP " + brokerHelper.getIdentityProvider().getName()
                            + " with OrgId " + brokerHelper.getIdentityProvider().getOrgId()
                            + ". The signer of the signature of the SAML response can't be verified.");

                    throw new OidcUrlException("Can't get the SAML Metadata.", 6);
                }
            } else {
                Logger.logWarning("No SAML Metadata URL is set for the SAML IdP " + brokerHelper.getIdentityProvider().getName() + " with OrgId " + brokerHelper.getIdentityProvider().getOrgId() + "."
                        + " The signer of the signature of the SAML response can't be verified. Please consider adding the metadata in the dashboard config.");
            }

            // create SAML response object

            String myAssertionConsumerUrl = SamlIdentityBroker.getAssertionConsumerUrl(orgId, brokerHelper.getIdentityProvider().getName());
            SamlResponse samlResponse = null;
            try {
                // The raw response, the expected assertion consumer URL for this organisation and
                // provider, and the certificate list are given to the SamlResponse constructor,
                // which reports problems as OidcUrlException.
                samlResponse = new SamlResponse(strResponse, myAssertionConsumerUrl, samlProviderMetadataSigner);
            } catch (OidcUrlException oidce) {
                // Error code 8 gets exactly one retry: the metadata is fetched again with the
                // force flag true and the response is parsed once more. If the refetch fails, the
                // old certificate list is reused, and a second constructor failure is not caught
                // here, so it aborts the transaction.
                if (oidce.getErrorCode() == 8) {
                    Logger.logWarning("The SAML Signer of the Response is unknown. Will try to get a fresh copy of the metadata and then retry.");
                    if (brokerHelper.getIdentityProvider().getLogoutUri() != null && !brokerHelper.getIdentityProvider().getLogoutUri().isEmpty()) {
                        try {
                            SamlMetadata metadataObject = SamlMetadataCache.fetchMetadata(brokerHelper.getIdentityProvider().getLogoutUri(), true);
                            samlProviderMetadataSigner = metadataObject.getSigningCerts();
                        } catch (Exception e) {
                            Logger.logException(e);
                            Logger.logError("Can't get a fresh copy of the SAML Metadata from URL " + brokerHelper.getIdentityProvider().getLogoutUri()
                                    + " for SAML IdP " + brokerHelper.getIdentityProvider().getName()
                                    + " with OrgId " + brokerHelper.getIdentityProvider().getOrgId());
                        }
                    }
                    samlResponse = new SamlResponse(strResponse, myAssertionConsumerUrl, samlProviderMetadataSigner);
                } else {
                    // Any other parse error is logged and returned as a failure page with its
                    // message, so this call ends with a commit.
                    Logger.logException(oidce);
                    String errMsg = oidce.getMessage();
                    Logger.logWarning(errMsg);
                    sendFailure(errMsg, oidce, conn);
                    return;
                }
            }

            boolean isTestLogin = false;
            String inResponseToId = samlResponse.getInResponseTo();
            // With an InResponseTo ID, the response must belong to a request this server sent.
            // Removing the request from the store makes each ID usable once, so a repeated or
            // timed-out response finds null and fails.
            if (inResponseToId != null) {
                SamlIdentityBroker.SentSamlRequest sentRequest = SamlIdentityBroker.removeSentSamlRequest(inResponseToId);
                if (sentRequest == null) {
                    String errMsg = "The SAML Response is sent in response to the request id " + inResponseToId
                            + " but this request id is unknown. Maybe this response was already processed earlier or it timed out.";
                    Logger.logWarning(errMsg);
                    sendFailure(errMsg, null, conn);
                    return;
                }
                // The stored request also fixes which provider may answer, so a response arriving
                // at another provider's login path is rejected.
                if (!brokerHelper.getIdentityProvider().getName().equals(sentRequest.identityProviderName)) {
                    String errMsg = "The SAML Response with the InResponseTo ID " + sentRequest.requestId
                            + " should be for the identity provider " + sentRequest.identityProviderName
                            + " but is for the identity provider " + brokerHelper.getIdentityProvider().getName();
                    Logger.logWarning(errMsg);
                    sendFailure(errMsg, null, conn);
                    return;
                }
                // The stored userId is compared with the current orgId only when both are
                // non-null; otherwise this check is skipped.
                if (sentRequest.userId != null && orgId != null) {
                    if (!sentRequest.userId.equals(orgId)) {
                        String errMsg = "The SAML Response with the InResponseTo ID " + sentRequest.requestId
                                + " should be for the orgid " + sentRequest.userId
                                + " but is for the orgid " + orgId;
                        Logger.logWarning(errMsg);
                        sendFailure(errMsg, null, conn);
                        return;
                    }
                }
                Logger.logVerbose("The SAML Response is sent in response to the request id " + sentRequest.requestId + " which was sent on " + sentRequest.sentDate);
                // The test-login flag comes from the stored request's forceAuthn field, so a
                // provider-initiated response without InResponseTo is never a test login.
                isTestLogin = sentRequest.forceAuthn;
            } else {
                Logger.logVerbose("SAML Login is IDP initiated");
            }
            Logger.logVerbose("Received and successfully verified SAML Reponse from idp '" + ipName+"'");
            //
            // a test login redirects back to the dashboard
            //

            if (isTestLogin) {
                // A test login stores the response as relay state under the provider id and
                // redirects to the appended base URL followed by /rest/v1/SAMLIdentityProvider/
                // and that id. No user is looked up, created or logged in.
                SamlIdentityBroker.putRelayState(brokerHelper.getIdentityProvider().getId(), samlResponse);
                Logger.logVerbose("This is a test login. Redirecting back to dashboard, as there is already a logged-in user.");
                String dashboardUrl = StringUtils.appendPath(dashboardServerPath,"/");
                sendRedirect(dashboardUrl + "/rest/v1/SAMLIdentityProvider/" + brokerHelper.getIdentityProvider().getId(),
                        303,
                        null);
                return;
            }

            //
            // figure out which local user account is represented by this external login
            // attempt: get the local username from the provider mapping attribute
            //
            String username = samlResponse.getAuthenticatedUsername(brokerHelper.getIdentityProvider().getAttrForUsername());

            // The username is read from the attribute that getAttrForUsername names for this
            // provider. Null or empty ends the call with catalog message 70000003 for the provider
            // name.
            if (username == null || username.isEmpty()) {

                Logger.logWarning("SAML Identity Broker Login Call encountered an error."
                        + " No username was found in the SAML response!");

                sendFailure(MessageCatalog.getMessage(70000003, ipName), null, conn);

                return;
            }

            // Replace every character that is not allowed in a SecSign ID username with an underscore
            boolean hasIllegalChars = false;
            // Only ASCII letters, digits and the characters - _ . @ are kept, and every other
            // character becomes one underscore, so the length never changes. For example,
            // j.doe+x@corp becomes j.doe_x@corp and sets hasIllegalChars.
            StringWriter cleanedUsername = new StringWriter(username.length());
            for (int index = 0; index < username.length(); index++) {
                char c = username.charAt(index);
                if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                        || "-_.@".indexOf(c) > -1) {
                    cleanedUsername.append(c);
                } else {
                    Logger.logVerbose("The user name '" + username + "' contains at least one illegal character (" + c
                            + "). Will replace it with an underscore.");
                    hasIllegalChars = true;
                    cleanedUsername.append('_');
                }
            }

            // Build user name from external if necessary
            SecSignID user = null;
            String foundExternalUsername = null;
            // Renamed users are found by their original external name rather than by the cleaned
            // name, since the cleaned name may have received a numeric suffix below.
            if (hasIllegalChars) {
                SecSignIdBL secsignIdBL = new SecSignIdBL(ctx, null);
                try {
                    // check if there is an user with the given external name
                    SecSignID[] secSignIDs = secsignIdBL.findByExtSamlUserName(username, brokerHelper.getIdentityProvider().getOrgId(), conn);
                    // With no match, a free local name is chosen by appending 1, 2 and so on
                    // directly to the cleaned name until getLocalSecSignId returns null. For
                    // example, if j_doe and j_doe1 exist, the loop stops at suffix 2 and the new
                    // name is j_doe2. The original name is kept in foundExternalUsername for
                    // onboarding.
                    if (secSignIDs == null || secSignIDs.length == 0) {
                        String secSignId = cleanedUsername.toString();
                        String candidate = secSignId;
                        int numberSuffix = 0;
                        SecSignID existingUser;
                        do {
                            existingUser = brokerHelper.getLocalSecSignId(candidate + (numberSuffix > 0 ? String.valueOf(numberSuffix) : ""), conn);
                            if (existingUser != null) {
                                ++numberSuffix;
                            }
                        } while (existingUser != null);
                        secSignId += (numberSuffix > 0 ? String.valueOf(numberSuffix) : "");
                        Logger.logWarning("The SAML username \"" + username + "\" contains characters that are not allowed in SecSign ID usernames. Disallowed characters were replaced by underscores. The new SecSign ID username is \"" + secSignId + "\".");
                        foundExternalUsername = username;
                        username = secSignId;
                    } else {
                        // More than one account with the same external name is an error (code 6)
                        // after their usernames are logged; exactly one account is reused as the
                        // user and skips onboarding.
                        if (secSignIDs.length > 1) {
                            String userList = "";
                            for (SecSignID secSignID : secSignIDs) {
                                userList += secSignID.getUserName() + " ";
                            }
                            Logger.logError("There are " + secSignIDs.length + " SecSign IDs with the external username '" + username + "' but it should have only been one. SecSignIDs: " + userList);
                            throw new OidcUrlException("There are " + secSignIDs.length + " SecSign IDs with the external username '" + username + "' but it should have only been one.", 6);
                        }
                        user = secSignIDs[0];
                        Logger.logWarning("The SAML username \"" + username + "\" contains characters that are not allowed in SecSign ID usernames. Using the already existing SecSign ID \"" + user.getUserName() + "\".");
                    }
                } catch (StatusException e) {
                    // A StatusException from the external-name lookup aborts the login with code
                    // 6.
                    Logger.logException(e);
                    final String errMsg = "Can't get SecSign ID for external username '" + username + "'.";
                    Logger.logError(errMsg);
                    throw new OidcUrlException(errMsg, 6);
                }
            } else {
                //
                // look up the local user with the username from the SAML assertion
                //
                user = brokerHelper.getLocalSecSignId(username, conn);
            }

            //
            // if there is no such user, onboard a new user
            //

            if (user == null) {
                Logger.logVerbose("No local user was found for the provided username (" + username
                        + ") send by the SAML Identity Provider '" + ipName + "'. Start to onboard as a new user.");

                // Onboarding creates the account under the possibly renamed username. For a
                // renamed user, the original SAML name is then saved for the new account through
                // updateExtPersonData with type 21, and a failure there aborts with code 6.
                user = brokerHelper.createUserFromSaml(username, conn);
                if (foundExternalUsername != null) {
                    SecSignIdBL secsignIdBL = new SecSignIdBL(ctx, null);
                    try {
                        secsignIdBL.updateExtPersonData(username, brokerHelper.getIdentityProvider().getOrgId(), 21, new String[] { foundExternalUsername }, conn);
                    } catch (BoException | StatusException | SQLException e) {
                        Logger.logException(e);
                        final String errMsg = "Can't set external username '" + foundExternalUsername + "' for SecSign ID '" + username + "'.";
                        Logger.logError(errMsg);
                        throw new OidcUrlException(errMsg, 6);
                    }
                }

                //
                // set user status to ACTIVE
                // (for this user, this is his/her first SAML service login call)
                //
                UserStatusService uss = new UserStatusService(ctx, getAuthContext());

                try {
                    // The new account is moved from its last status to status type 1, the value
                    // the login check below requires. A failure is only logged, so the check below
                    // then decides on the status stored before.
                    UserStatus oldStatus = uss.getLastUserStatus(conn, user.getUserIdId());
                    uss.changeUserStatus(
                            conn,
                            oldStatus,
                            1L,
                            "SecSign ID Create/SAML Login",
                            user.getUserIdId(),
                            null);
                } catch (SQLException | StatusException | BoException e) {
                    Logger.logException(e);
                    Logger.logError("Can't set user to active for first SAML login of '" + user + "'.");
                }

                //
                // set user groups for the newly onboarded user according the group mapping definitions
                //

                SamlAutoGroupDao samlAutoGroupDas = new SamlAutoGroupDao(ctx, getAuthContext());
                try {
                    // Each configured auto group is resolved to its name. An Anonymous group (in
                    // any case) or any lookup error raises ErrorCodeException. The outer catch
                    // only logs it, so the login continues, with no groups set if the failure came
                    // before updateUserRoles.
                    List<SamlAutoGroup> autoGroups = samlAutoGroupDas.findAutoGroups(brokerHelper.getIdentityProvider().getId(), getEffectiveOrgId(), conn);

                    // The name array has one slot per auto group, and every slot is filled unless
                    // an exception ends the loop.
                    String[] userGroups = new String[autoGroups.size()];
                    int counter = 0;
                    for (SamlAutoGroup autoGroup : autoGroups) {
                        GenericUserGroupBo groupBo = new GenericUserGroupBo(ctx, getAuthContext());
                        try {
                            GenericUserGroup genericUserGroup = groupBo.findById(autoGroup.getGenericUserGroupId(), conn);
                            if (genericUserGroup.getName().equalsIgnoreCase("Anonymous")) {
                                throw new ErrorCodeException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.", 403);
                            }
                            userGroups[counter] = genericUserGroup.getName();
                            ++counter;
                        } catch (Exception e) {
                            throw new ErrorCodeException("User groups of secsign id cannot be updated: " + e.getMessage(), 500, e);
                        }
                    }

                    SecSignIdBL secSignIdBL = new SecSignIdBL(ctx, getAuthContext());
                    UserRoleDao2 userRoleDao = new UserRoleDao2(ctx, getAuthContext());
                    try {
                        // The user id is looked up by username and effective org id and sent with
                        // all collected group names to updateUserRoles.
                        long userIdId = secSignIdBL.getUserIdIdByUsername(user.getUserName(), getEffectiveOrgId(), conn);

                        List<Long> updatedUserIDs = new ArrayList();
                        updatedUserIDs.add(userIdId);

                        SecSignIdMemberRequest saveRequest = new SecSignIdMemberRequest();
                        saveRequest.setUserIdId(userIdId);
                        saveRequest.setUserGroupNames(userGroups);
                        try {
                            userRoleDao.updateUserRoles(conn, saveRequest);
                        } catch (Exception e) {
                            throw new ErrorCodeException("User groups of secsign id cannot be updated: " + e.getMessage(), 500, e);
                        }
                    } catch (Exception e) {
                        throw new ErrorCodeException("User groups of secsign id cannot be updated: " + e.getMessage(), 500, e);
                    }

                } catch (Exception e) {
                    Logger.logError("Error updating auto groups for external LDAP Directory " + brokerHelper.getIdentityProvider().getId());
                    Logger.logException(e);

                }
            } else {
                Logger.logVerbose("Local user '" + user.getUserName() + "' found. Create normal server session.");
            }

            //
            // Only login for active (= enabled) local users
            //
            try {
                UserStatusService uss = new UserStatusService(ctx, getAuthContext());
                UserStatus userStatus = uss.getLastUserStatus(conn, user.getUserIdId());
                // Only status type 1 may log in. Any other status sends the organisation theme's
                // translated text 30000300 as the failure, and a failed status lookup aborts with
                // code 6.
                if (userStatus.getUserStatusTypeId().longValue() != 1L) {
                    final String errMsg = ctx.getOrgTheme(orgId).getTranslatedText(
                            "30000300",
                            getLanguage());
                    Logger.logWarning(
                            "Can't login user by SAML, as the internal user '" + username + "' is deactivated (userStatusType=" + userStatus.getUserStatusTypeId() + ").");
                    sendFailure(errMsg, null, conn);
                    return;
                }
            } catch (SQLException | StatusException e) {
                Logger.logException(e);
                final String errMsg = "Can't check state for SAML Login of internal user '" + username + "'.";
                Logger.logError(errMsg);
                throw new OidcUrlException(errMsg, 6);
            }

            // The current server session, possibly null, becomes the parent of the new login
            // session.
            AbstractServerSession parent = getCurrentServerSession();

            try {
                //
                // update user in secsignid db
                //
                brokerHelper.updateUserFromSamlAssertion(user, samlResponse, conn);

                // Assertion data is written to the account before the session of type 9 is opened
                // for the local username. Only AuthSessionInfo sessions get the provider name as
                // token and an LDAP directory, and the logout branch likewise accepts only
                // AuthSessionInfo sessions.
                AbstractServerSession session = openSession(parent, user.getUserName(), 9, false);
                if (session instanceof AuthSessionInfo) {
                    AuthSessionInfo authSessionInfo = (AuthSessionInfo) session;
                    authSessionInfo.setSessionToken(ipName);

                    LdapDirService extLdapService = new LdapDirService(ctx, null);
                    SamlAttrSourceDao saDao = new SamlAttrSourceDao(ctx, getAuthContext());
                    List<SamlAttrSource> samlAttrSources = saDao.findByProviderAndOrg(brokerHelper.getIdentityProvider().getId(),
                            brokerHelper.getIdentityProvider().getOrgId(),
                            conn);
                    // Attribute sources are checked in list order, and setLdapDir is called for
                    // every directory that contains the user, so the last match is kept. Any
                    // connector error throws, and the catch below rewraps it.
                    for (SamlAttrSource samlAttrSource : samlAttrSources) {
                        LdapConnector ldapConnector = null;
                        try {
                            ldapConnector = extLdapService.getConnector(samlAttrSource.getExtLdapDirId(), brokerHelper.getIdentityProvider().getOrgId(), conn);
                            if (ldapConnector.userExists(user.getUserName())) {
                                Logger.logVerbose("Found user " + user.getUserName() + " in extLDAPDir with id " + ldapConnector.getExtLdapDirId() + " (" + ldapConnector.getLdapServerName() + "). Set as dir to use.");
                                session.setLdapDir(ldapConnector.getExtLdapDir());
                            } else {
                                Logger.logVerbose("User " + user.getUserName() + " not found in extLDAPDir with id " + ldapConnector.getExtLdapDirId() + " (" + ldapConnector.getLdapServerName() + ") ");
                            }
                        } catch (Exception e) {
                            throw new OidcUrlException("Could not get the active LDAP server to look up user details after the SAML login.", 6, e);
                        }
                    }
                }
                // The date returned by login becomes the creation date of the login history entry.
                Date completeDate = session.login(conn);

                // Record the login in the login history

                SecSignIdUseBl suBl = new SecSignIdUseBl(ctx, getAuthContext());
                try {
                    // The history entry uses use type 28, service type SAML and the provider's
                    // assertion consumer attribute as both stated address and plugin name. A
                    // failed insert is only logged.
                    SecSignIDUse sidUse = new SecSignIDUse();
                    sidUse.setSecSignIdId(user.getId());
                    sidUse.setSecSignIdUseTypeId(Long.valueOf(28L));
                    sidUse.setServiceIpAddr("");
                    sidUse.setServiceStatedAddr(brokerHelper.getIdentityProvider().getAssertConsAttr());
                    sidUse.setServiceType("SAML");
                    sidUse.setPluginName(brokerHelper.getIdentityProvider().getAssertConsAttr());
                    sidUse.setBrowserIpAddr(getRemoteAddress().getHostAddress());
                    sidUse.setBrowserUserAgent(getRequest().getUserAgent());
                    sidUse.setCreationDate(completeDate);
                    suBl.insertUse(sidUse, conn);
                } catch (BoException | StatusException | SQLException e) {
                    Logger.logException(e);
                    Logger.logError("Can't set login history for SAML login of '" + user + "'.");
                }

                //
                // Login was successful: redirect browser to given path
                //

                // a RelayState parameter pointing to this server takes precedence over the session's redirect URL

                final String loginReturnPath;
                // A RelayState that is absent or that isLocalTarget rejects is silently ignored,
                // not reported as an error.
                String relayState = hasParameter("RelayState") ? getParameter(new String[] { "RelayState" }) : null;
                if (isLocalTarget(relayState, dashboardServerPath)){
                    loginReturnPath = relayState;
                }else{
                    loginReturnPath = buildRedirectUrlForSession(user, true, session, ctx, conn);
                }


                // The new session's cookie is sent with the 303 redirect.
                List<Cookie> cookieList = CollectionUtils.newList(new Cookie[] { session.createCookie() });

                sendRedirect(loginReturnPath, 303, cookieList);
            } catch (Exception e) {
                // Every exception in session setup, LDAP lookup, history or redirect building that
                // escapes its own handler, including the OidcUrlException from the LDAP loop, is
                // replaced by one OidcUrlException with code 6 that names the provider and its
                // assertion consumer attribute.
                final String errMsg = "Could not create a SAML identity broker session during an identity broker login attempt. "
                        + "conflicted identity broker: '" + brokerHelper.getIdentityProvider().getName() + "' with the configured Service Url "
                        + brokerHelper.getIdentityProvider().getAssertConsAttr() + "'. Errormessage: " + e.getMessage();
                Logger.logError(errMsg);
                throw new OidcUrlException(errMsg, 6);
            }

        } else if (requestPath.isSamlBrokerLogout()) {
            // In the logout branch, the session is loaded from the bearer token
            // secsign-server-session-id. A session of another type, or none, only logs a warning
            // and sends nothing.
            Logger.logVerbose("Processing an SAML IdentityBroker Logout call.");
            AbstractServerSession session = loadActiveSession(getBearerToken("secsign-server-session-id"), false);
            if (session instanceof AuthSessionInfo) {
                String ipName = requestPath.getPath().substring("SamlIdentityBrokerLogout/".length());
                Logger.logVerbose("SAML Logout Request with the IDP '" + ipName + "'.");
                SamlIdentityBroker brokerHelper = new SamlIdentityBroker(orgId, conn, ipName);
                if (brokerHelper.getIdentityProvider() == null) {
                    Logger.logVerbose("No SAML IDP '" + ipName + "' found.");
                    // An unknown provider sends a failure without a message and leaves the session
                    // running.
                    sendFailure(null, null, conn);
                    return;
                }
                Logger.logVerbose("Session in IdentityBroker Logout Call is SamlIdentityBrokerSession");
                // get post login URI of IP

                String postUrl = DashboardLoginRouter.logoutPath();

                // The provider's post-login URI, when it has text, replaces the default dashboard
                // logout path as the target after logout.
                if (StringUtils.hasText(brokerHelper.getIdentityProvider().getPostLoginUri())) {
                    postUrl = brokerHelper.getIdentityProvider().getPostLoginUri();
                }

                session.getSecSignId();
                // The session is ended before the redirect is sent.
                session.end();
                sendRedirect(postUrl, 303, null);
            } else {
                Logger.logWarning("There is no SAMLIdentityBrokerSession to do a Logout.");
            }

        }

    }

    private static boolean isLocalTarget(String target, String baseUrl) {
        if (target == null || target.isEmpty()) {
            return false;
        }
        if (target.startsWith("/")) {
            return target.length() == 1 || (target.charAt(1) != '/' && target.charAt(1) != '\\');
        }
        if (baseUrl == null || baseUrl.isEmpty()) {
            return false;
        }
        String prefix = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        return target.equals(baseUrl) || target.startsWith(prefix);
    }

}
