/*
 * Serves the requests where this server acts as SAML identity provider: an incoming AuthnRequest,
 * a cancelled login, and metadata for a service provider id. dispatchRequest always goes to
 * processSamlRequest, which checks the license and runs handleSamlRequest inside one database
 * transaction. handleSamlRequest turns most failures in its branches into SamlException; that
 * handler records the login for some session states, ends the SAML session and sends a failure
 * page. Exceptions of other types reach processSamlRequest, which aborts the transaction and ends
 * the server session.
 */
package seltato;

import java.sql.Connection;

/**
 * Handles the SAML IdP requests: login, login cancel and metadata.
 */

public class SamlIdpRequestHandler extends SecSignIdWebServer {

    protected SamlIdpRequestHandler(ServerConnection securityContext, HttpRequest3 requestContext,
            RequestPath requestPath, Long orgId, AbstractServerSession sessionInfo) {
        super(securityContext, requestContext, requestPath, orgId, sessionInfo);

    }

    /**
     * Called by the WebServer to process an incoming request
     */

    @Override
    protected void dispatchRequest() {

        processSamlRequest();
    }

    /**
     * Handle the web server request
     */

    private final void processSamlRequest() {

        // The license check comes before any connection is opened, so without the license no
        // response is sent and the database is not touched.
        if (!AppContext.getInstance().getLicense().isSamlIdpEnabled()) {
            Logger.logError("The ability to provide a SAML IdP is not enabled in the license file.");
            return;
        }

        AppContext ctx = AppContext.getInstance();

        Connection conn = null;
        try {
            // Open a database connection.

            conn = openConnection(ctx);
            // Process the request.

            handleSamlRequest(conn);

            // Commit the changes.

            ctx.commit(conn);

        } catch (Exception e) {

            // Besides the abort, the current server session is ended, so a request that failed
            // this way does not keep its session.
            ctx.abort(conn, "SAML request failed", e);

            AbstractServerSession session = getServerSession();

            if (session != null)
                session.end();

            return;
        } finally {
            // Return the database connection to its pool.
            ctx.release(conn);
        }
    }

    /**
     * Contains the working part for the WebServer
     * 
     * @param conn the SQL Connection (with transaction)
     */

    private final void handleSamlRequest(Connection conn) {

        AppContext ctx = AppContext.getInstance();
        HttpRequest3 context = getRequestContext();

        SamlSession session = null;
        SamlRequestHandler request = null;

        try {

            // A new SAML session is created only when no server session exists; with one, the
            // request goes straight on to SSO. Both cases redirect to /rest/login/v1/SAML with the
            // unchanged query string.
            if (requestPath.isSamlLogin()) {

                // Check for an existing session

                Logger.logVerbose("Check for existing (Dashboard)Session");

                if (getCurrentServerSession() == null) {

                    // A missing org parameter is a SamlException.
                    String orgID = getParameter(new String[] { "org" });

                    if (orgID == null) {
                        throw new SamlException(
                                "Failed to assign SAML request to any organisation on this server. Please check your SAML service provider's configuration!");
                    }

                    // The organisation id has to be numeric.
                    Long.valueOf(orgID);

                    // Reaching this line means org parsed as a number; a non-numeric org throws
                    // NumberFormatException, which is not a SamlException and so goes to the abort
                    // path in processSamlRequest.
                    request = new SamlRequestHandler(ctx);

                    request.setRelayState(context.getParameter("RelayState"));

                    // The request is parsed with the POST flag of the HTTP request and the
                    // effective org id, not the org parameter.
                    request.parseRequest(context.getParameter("SAMLRequest"), context.isPost(), getEffectiveOrgId(),
                            conn);

                    try {
                        // Create a new SAML session and pass the parsed request to it.

                        Logger.logVerbose("Creating a new session with an OpenID connection.");
                        ((SamlSession) openSession(null, null, 23, true)).initialize(request);
                    }

                    catch (ErrorCodeException e) {

                        // Both catch blocks wrap the failure in a SamlException, but session is
                        // still null in this branch, so the SamlException handler only reports and
                        // sends the failure.
                        throw new SamlException("SAML Logion Call request failed:" + e.getMessage(), e);

                    } catch (Exception e) {

                        throw new SamlException("SAML Logion Call request failed:" + e.getMessage(), e);

                    }
                } else {

                    Logger.logVerbose("(Dashboard)Session exists, will try SSO");
                }

                sendRedirect("/rest/login/v1/SAML?" + getRequestContext().getQueryString(), 303, null);

            } else if (requestPath.isSamlLoginCancel()) {

                // Load the session to cancel

                session = (SamlSession) loadActiveSession(getBearerToken("secsign-server-login-onboarding"), false);

                // Without a session for the bearer token secsign-server-login-onboarding, the
                // cancel fails before anything is changed.
                if (session == null) {
                    throw new SamlException("SAML log-in-cancel request did not find the session to cancel.");
                }

                // Let the session cancel itself.

                session.cancelAuthSession(ctx, conn);

                Logger.logInfo(
                        "SAML log-in session of SecSign ID " + session.getSecSignId() + " canceled by the browser.");

                // After the session cancels itself, a SamlException is thrown so the shared
                // handler below ends the session and sends the failure page.
                throw new SamlException("SAML log-in request canceled by the browser.");
            }

            else if (requestPath.isSamlMetadata()) {

                // The id is the path after SAML_MetaData/ and must parse as a long;
                // SAML_MetaData/12 gives 12, while a non-numeric id is wrapped into a
                // SamlException together with builder errors.
                String entityId = requestPath.getPath().substring("SAML_MetaData/".length());

                try {
                    String metaDataXml = SamlMetadataBuilder.buildMetadataXml(Long.parseLong(entityId),
                            getEffectiveOrgId(), conn);

                    sendText(metaDataXml);

                } catch (Exception e) {
                    throw new SamlException("Could not generate and return the SAML meta data for the"
                            + " service provider with ID " + entityId + ": " + e.getMessage(), e);
                }
            }

            else {
                String msg = "Unknown SAML URL called";

                Logger.logError(msg + ": " + requestPath);

                throw new SamlException(msg);
            }

        } catch (SamlException e) {

            Logger.logException(e, "SAML error");

            // Only the cancel branch assigns session, so the recording and ending below run only
            // for it.
            if (session != null) {

                AuthSession2 authSession = session.getAuthSession();

                if (authSession != null) {

                    int sessionStatus = authSession.getStatus();

                    // A login record is made only for auth session status 1 or 7. A
                    // CodedAuthException from recordLogin becomes a user message instead of
                    // stopping the failure handling.
                    if (sessionStatus == 1 || sessionStatus == 7) {

                        try {

                            getIdServerClient().recordLogin(authSession.getSessionId(), getClientName(), "SAML",
                                    session.getSessionKey(), conn);
                        }

                        catch (CodedAuthException ep) {

                            Logger.logException(ep);

                            addMessage(MessageCatalog.getMessage(getLanguage(), 50006001,
                                    new String[] { ep.getMessage() }));

                        }

                    }
                }

                session.end();
            }

            String msg = e.getMessage();

            // A SamlException without a message is shown with a fixed placeholder text, while
            // sendFailure still receives the null message.
            if (msg == null) {

                addMessage(MessageCatalog.getMessage(getLanguage(), 50006001,
                        new String[] { "NullpointerException...." }));
            } else {
                addMessage(MessageCatalog.getMessage(getLanguage(), 50006001,
                        new String[] { msg }));
            }

            sendFailure(msg, null, conn);
        }
    }

    /**
     * Any exception from the lookup is logged and reported as a SecSign ID that does not exist.
     */
    @Override
    protected boolean checkSecSignIdExists(String secSignId, Connection conn) {
        try {
            return getIdServerClient().findSecSignId(secSignId, getEffectiveOrgId(), false, conn) != null;
        } catch (Exception e) {
            Logger.logException(e, "Cannot check if SecSignID '" + secSignId + "' exists in SecPKI.");
            return false;
        }
    }
}
