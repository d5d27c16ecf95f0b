/*
 * Serves HTTP requests of a SecSign ID web server. It first works out which server session belongs
 * to a request, trying basic auth, an OAuth bearer token, a TLS client certificate, session
 * cookies and session parameters in turn. It then does one of three things: redirects back to a
 * signature process, serves a static or resource path, or runs the legacy request-code protocol.
 * Replies go out as HTML pages or as XML, JSON or plain text maps. Per-request state lives in the
 * request, path, origin org, resolved session and a name-keyed map of response cookies that
 * getCookies merges into the reply. Message queues and statistics counts are static and shared by
 * every handler and thread.
 */
package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;

/**
 * Request handler that also acts as a session filter. The state declared below is per instance,
 * except for the static maps, which every request shares.
 */
public class SecSignIdWebServer extends HttpRequestHandler implements SessionFilter {
    /**
     * Maps the names accepted in the legacy "request" parameter to numeric request codes. The
     * static initializer fills it once and it is only read after that. getRequestCode answers 4000
     * for names that are missing or not in the map.
     */
    protected static final Map<String, Integer> requestCodes = new HashMap<>();
    /**
     * Counts shared by all handlers, keyed by fixed names. The active-ID count also has the org id
     * appended to its key. Nothing here expires an entry; only clearStatisticsCache empties the
     * cache.
     */
    private static final TypedCache<String, Long> statisticsCache = new TypedCache<>();
    /**
     * Message queues keyed by session id, or by "remote address - user agent" when the request has
     * no session. The map and the queues are concurrent because parallel requests reach them.
     * computeIfAbsent creates entries on demand, and clearMessages empties a queue but leaves its
     * key in the map.
     */
    private static Map<String, ConcurrentLinkedQueue<String>> sessionMessages = new ConcurrentHashMap<>();

    static {
        // reqIndex (1000) picks the HTML index page and reqLogout (4000) is also the code for
        // unknown names. The three codes from 10001 to 10003 go to dispatchRequest(session, code,
        // connection).
        requestCodes.put("reqIndex", Integer.valueOf(1000));
        requestCodes.put("reqLogin", Integer.valueOf(3000));
        requestCodes.put("reqLogout", Integer.valueOf(4000));
        requestCodes.put("ReqRequestAuthSession", Integer.valueOf(10001));
        requestCodes.put("ReqGetAuthSessionState", Integer.valueOf(10002));
        requestCodes.put("ReqCancelAuthSession", Integer.valueOf(10003));
    }

    /**
     * Cookies to send with the reply. They are keyed by cookie name, so a later addHeader with the
     * same name replaces an earlier cookie. getCookies appends them after the session cookies.
     */
    protected Map<String, Cookie> responseHeaders = new HashMap<>();
    /**
     * Session of this request. It is set by the five-argument constructor or init, filled lazily
     * by resolveServerSession, and replaced by openOrReuseSession when replaceSession is true.
     */
    protected AbstractServerSession serverSession;
    /** The state cookie of the OIDC authorization URL built for a global identity provider redirect, else null. */
    private Cookie oidcStateCookie;
    /**
     * Every session cookie name that getSessionHeaders re-emits, seven in all. findActiveSession
     * tries only the subset that fits the request path.
     */
    private static final String[] sessionCookieNames = {
            "secsign-server-session-id",
            "secsign-server-login-onboarding",
            "secsign-server-signup",
            "secsign-server-enrollment",
            "secsign-saml-session-id",
            "secsign-server-spext-session-id",
            "secsign-server-portal-session-id"
    };

    /**
     * Binds only the connection. Request, path, session and origin stay unset, so methods that
     * read the request need them assigned before use.
     */
    protected SecSignIdWebServer(ServerConnection connection) {
        super(connection);
    }

    /**
     * Creates a handler that is bound to its request later by {@link #init}. REST resources are
     * created this way by {@link RestRequestFactory}.
     */
    protected SecSignIdWebServer() {
        // The connection is supplied later through setConnection in init.
        super(null);
    }

    protected SecSignIdWebServer(ServerConnection connection, HttpRequest3 request, RequestPath requestPath, Long originId, AbstractServerSession serverSession) {
        super(connection);
        this.request = request;
        this.requestPath = requestPath;
        // A session passed in must belong to the org the request's host name maps to. A null
        // session skips the check and leaves the session to be resolved later.
        if (serverSession != null && !SoapRequestUtils.equalsNullSafe((Object) serverSession.getOrgId(), (Object) originId)) {
            throw new IllegalArgumentException("Cannot create SecSign ID web server request. The session belongs to a different org than the org from virtual webserver name from header.");
        }
        this.serverSession = serverSession;
        this.originId = originId;
    }

    /**
     * Binds a handler made with the no-argument constructor to its connection, request, path,
     * origin and session, with the same check as the five-argument constructor.
     */
    protected void init(ServerConnection connection, HttpRequest3 request, RequestPath requestPath, Long originId, AbstractServerSession serverSession) {
        // The check runs before anything is assigned, so a failing init leaves the earlier
        // connection, request and session untouched.
        if (serverSession != null && !SoapRequestUtils.equalsNullSafe((Object) serverSession.getOrgId(), (Object) originId)) {
            throw new IllegalArgumentException("Cannot create SecSign ID web server request. The session belongs to a different org than the org from virtual webserver name from header.");
        }
        setConnection(connection);
        this.request = request;
        this.requestPath = requestPath;
        this.serverSession = serverSession;
        this.originId = originId;
    }

    /**
     * Sets the request type from the apimethod, xml or json request parameter.
     */
    @Override
    protected void detectRequestType() {
        // The superclass sets the default type first. The checks run in a fixed order, so a
        // request carrying both apimethod and json gets type 5. hasParameter looks only at the
        // JSON body when one exists, so these keys must then be in the body.
        super.detectRequestType();
		if(hasParameter("apimethod")) {
            requestType = 5;
        } else if(hasParameter("xml")) {
            requestType = 2;
        } else if(hasParameter("json")) {
            requestType = 1;
        }
    }

    /**
     * Returns the server session to this request from
     * <ul>
     * <li>the Basic Auth header</li>
     * <li>the certificate auth</li>
     * <li>the session cookie</li>
     * </ul>
     */
    public AbstractServerSession resolveServerSession() {
        AppContext context = AppContext.getInstance();
        // Without a database this returns null, even when a session was passed to the constructor.
        if(!context.isDatabaseEnabled()) {
            return null;
        }

        // A session that was found is cached in the field and returned by later calls without
        // reading credentials again. A null result is not cached, so each call tries once more.
        if(serverSession != null) {
            return serverSession;
        }

        // With no basic auth header and no client certificate, only cookies and session parameters
        // are consulted. A failure is logged and leaves the session null.
        if(!request.hasBasicAuth() && getConnection().getUserCertificate() == null) {
            try {
                serverSession = getSessionFromCookies();
            } catch(ErrorCodeException e) {
                Logger.logException(e, "Cannot read serversession from cookie or query parameter map");
            }
        } else if (!requestPath.isOpenIdEndpoint()) {
            try {
                serverSession = resolveSessionFromCredentials(context);
            } catch(Exception e) {
                Logger.logException(e, "Cannot read serversession from HTTP Auth header or from cookie or query parameter map");
            }
        }

        return serverSession;
    }

    protected HtmlTemplatePage createPageResponse(Connection connection) {
        // An active session with a user gets the admin dashboard, unless this handler is a
        // Marker4. Everything else gets the login action.
        if (serverSession != null && serverSession.isActive() && serverSession.hasUser() && !(this instanceof Marker4)) {
            return new AdminDashboardPage(this, connection);
        } else {
            return DashboardLoginRouter.createLoginAction(this, connection);
        }
    }

    protected static AccountService getIdServerClient() {
        // Reads the account service from the AppContext singleton on every call.
        return AppContext.getInstance().getAccountService();
    }

    /**
     * The store of the authentication sessions of SecSign IDs: the account service of the ID server.
     */
    protected AccountService getAuthSessionStore() {
        return getIdServerClient();
    }

    protected SessionServer getSessionServer() {
        // Returns null with a warning when there is no web server or it is not a SessionServer.
        // loadActiveSession checks for that null. openOrReuseSession, findSession and
        // getSessionIterator use the result directly, so they need a SessionServer.
        WebServer webServer = super.getWebServer();
        if(webServer == null) {
            Logger.logWarning("Returning null as SecSign ID web server since the web service could not be returned by webconnection class.");
            return null;
        }
        if(!(webServer instanceof SessionServer)) {
            Logger.logWarning("Returning null as SecSign ID web server since the web service is of class " + webServer.getClass().getName());
            return null;
        }
        return (SessionServer) webServer;
    }

    /**
     * Loads the named template for the effective org and decodes it as UTF-8. When applyBindings
     * is true it translates the template through the org theme for the request language. Any
     * failure is logged and yields an empty builder, so a missing template renders as empty text
     * instead of failing the request.
     */
    public StringBuilder buildPatternText(String pattern, boolean applyBindings) {
        try {
            Long orgId = getEffectiveOrgId();
            HttpResponse response = WebServer.loadResource(pattern, orgId, true);
            String html = new String(response.getContent(), StandardCharsets.UTF_8);
            StringBuilder builder = new StringBuilder(html);
            if(!applyBindings) {
                return builder;
            }
            OrgTheme patternProcessor = AppContext.getInstance().getOrgTheme(orgId);
            return patternProcessor.translateTemplate(builder, getLanguage());
        } catch(Exception e) {
            Logger.logException(e, "Cannot get pattern '" + pattern + "'");
        }

        return new StringBuilder();
    }

    public StringBuilder getPatternText(String pattern) {
        return buildPatternText(pattern, true);
    }

    /**
     * Appends the patterns in argument order. A pattern that fails to load adds nothing and does
     * not stop the others.
     */
    protected StringBuilder buildPatternTexts(String... patternNames) {
        StringBuilder builder = new StringBuilder();
        for (String patternName : patternNames) {
            builder.append(getPatternText(patternName));
        }
        return builder;
    }

    public Map<String, String> getExtraParameters() {
        // Returns an immutable empty map, so callers must not add to it.
        return Collections.emptyMap();
    }

    protected String getCsrfToken() {
        // The CSRF header wins. A missing or empty header falls back to the X-CSRF-token
        // parameter, which is looked up in the JSON body when one exists.
        final String token = getRequest().getCsrfHeader();

        if (StringUtils.isNullOrEmpty(token)) {
            return getParameter("X-CSRF-token");
        }
        return token;
    }

    /**
     * Tries three sources in order: the named cookie, then the secsign-sessionid parameter
     * (trimmed, with "null" treated as absent), then the Authorization bearer token. Returns null
     * before the request is bound.
     */
    protected String getBearerToken(String cookieName) {
        HttpRequest3 req = getRequest();
        if (req == null) {
            return null;
        }
        String bearerToken = req.getCookieValue(cookieName);
        if(bearerToken == null) {
            bearerToken = getParameter("secsign-sessionid");
        }
        if (bearerToken == null) {
            bearerToken = req.getBearerToken();
            if(null != bearerToken) {
                Logger.logVerbose("Received a Bearer token.");
            }
        }
        return bearerToken;
    }

    protected String getSessionCookieName() {
        // First cookie name tried by findActiveSession. getCurrentServerSession and getUserCookie
        // use the literal name instead of this method.
        return "secsign-server-session-id";
    }

    protected List<Cookie> getSessionHeaders() {
        // For each cookie name, loads an active session without the address and agent checks and
        // emits a fresh cookie for it, keeping the order of sessionCookieNames. getBearerToken
        // falls back to the same parameter or bearer token for every name, so one session can
        // yield several cookies.
        return Stream.of(sessionCookieNames)
                .map(cookieName -> {
                    AbstractServerSession activeSession = loadActiveSession(getBearerToken(cookieName), false);
                    if (activeSession != null) {
                        return activeSession.createCookie();
                    }
                    return null;

                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public AbstractServerSession openSession(AbstractServerSession session, String secSignId, int sessionType, boolean replaceSession) throws ErrorCodeException {
        // Opens a session with neither a renewal nor a softkey ticket.
        return openOrReuseSession(session, secSignId, sessionType, null, null, replaceSession);
    }

    /**
     * Sends the cookie of the session with the given id with the response.
     */
    protected void setSessionToken(String sessionId) {
        // Looks the session up in the origin org. An unknown id sends nothing. Unlike
        // loadActiveSession, this does not check that the session is active.
        AbstractServerSession session = findSession(sessionId, getOriginId());
        if (session != null) {
            addHeader(session.createCookie());
        }
    }

    /**
     * The address the login of the SecSign ID continues at, see
     * {@link #buildRedirectUrl(SecSignID, boolean, AppContext, Connection)}.
     */
    protected String loadIdProfile(SecSignID secSignId, boolean callback, AppContext context, Connection connection) throws SQLException, StatusException {
        // Uses this.serverSession, so the result depends on the session set before the call.
        return buildRedirectUrl(secSignId, callback, context, connection);
    }

    /**
     * The path the login continues at after a completed step, see
     * {@link #buildRedirectUrl(SecSignID, boolean, AppContext, Connection)}.
     */
    protected String getDefaultServletPath(SecSignID secSignId, boolean callback, AppContext context, Connection connection) throws SQLException, StatusException {
        return buildRedirectUrl(secSignId, callback, context, connection);
    }

    /** Same as {@link #loadIdProfile(SecSignID, boolean, AppContext, Connection)}. */
    protected String buildIdProfile(SecSignID secSignId, boolean callback, AppContext context, Connection connection) throws SQLException, StatusException {
        return loadIdProfile(secSignId, callback, context, connection);
    }

    /**
     * Opens a new session for the given renewal ticket.
     */
    protected AbstractServerSession openSessionWithRequest(RenewalTicket renewalTicket) throws ErrorCodeException {
        // Always opens a fresh session of type 13 with no SecSign ID. It becomes this request's
        // session and its cookie is queued.
        return openOrReuseSession(null, null, 13, renewalTicket, null, true);
    }

    /** Same as {@link #openSessionWithRequest(RenewalTicket)}. */
    protected AbstractServerSession openSessionWithAuth(RenewalTicket renewalTicket) throws ErrorCodeException {
        return openSessionWithRequest(renewalTicket);
    }

    /**
     * Opens a new session for the given softkey download ticket.
     */
    protected AbstractServerSession openSessionWithAuth(SoftkeyDownloadTicket softkeyTicket) throws ErrorCodeException {
        // Always opens a fresh session of type 22 with no SecSign ID, made current the same way as
        // the renewal variant.
        return openOrReuseSession(null, null, 22, null, softkeyTicket, true);
    }

    /**
     * Keeps the given session, or opens a session of the type (an external signer's session) under
     * the secret; with replaceSession it becomes the session of this request and its cookie is sent.
     */
    protected AbstractServerSession createExternalSession(AbstractServerSession session, String secret, int sessionType, boolean replaceSession) throws ErrorCodeException {
        // The secret is passed where openOrReuseSession expects the SecSign ID. With an existing
        // session it is therefore compared, ignoring case, to that session's SecSign ID.
        return openOrReuseSession(session, secret, sessionType, null, null, replaceSession);
    }

    /** Same as {@link #createExternalSession(AbstractServerSession, String, int, boolean)}. */
    protected AbstractServerSession startAuthentication(AbstractServerSession session, String secret, int sessionType, boolean replaceSession) throws ErrorCodeException {
        return createExternalSession(session, secret, sessionType, replaceSession);
    }

    /**
     * Reuses the given session or creates a new one through the session server. With
     * replaceSession it makes the result this request's session and queues its cookie. Without it
     * the caller gets the session, but the reply carries no cookie and serverSession is unchanged.
     */
    private final AbstractServerSession openOrReuseSession(AbstractServerSession session, String secSignId, int sessionType, RenewalTicket renewalTicket, SoftkeyDownloadTicket softkeyTicket, boolean replaceSession) throws ErrorCodeException {
        AbstractServerSession activeSession;
        if(session != null) {
            // Check session
            String secSignIdFromSession = session.getSecSignId();
            if(secSignIdFromSession != null) {
                // When the existing session already has a SecSign ID, secSignId must be non-null
                // and equal to it ignoring case. For example "Alice" matches "alice". Any other
                // value throws error code 9000000.
                if(!secSignId.equalsIgnoreCase(secSignIdFromSession)) {
                    throw new ErrorCodeException("SecSign ID '" + secSignId + "' of the new login session differs from the SecSign ID '" + secSignIdFromSession + "' in the existing web server session.", 9000000);
                }
            }
            // An AuthSession without a login name takes the given one, so later calls see a name
            // on it. Other session types are left as they are.
            if (session instanceof AuthSession && StringUtils.isNullOrEmpty(secSignIdFromSession)) {
                ((AuthSession) session).setLoginName(secSignId);
            }
            activeSession = session;
        } else {
            long creationTime = System.currentTimeMillis();

            // A new session records the client address, the request, the session type and the
            // origin org. Its creation time is measured only for the log line.
            activeSession = getSessionServer().createSession(secSignId, renewalTicket, softkeyTicket, getClientAddress(), getRequest(), sessionType, getOriginId());

            long creationDuration = System.currentTimeMillis() - creationTime;
            Logger.logVerbose("Session with ID '" + activeSession.getSessionId() + "' created in " + creationDuration + " milliseconds.");
            // Registers the new session in the request scope so request-scoped lookups of
            // AbstractServerSession find it. Reused sessions are not registered here.
            SecPkiSessionRegistry.getInstance().registerRequestScoped(AbstractServerSession.class, activeSession);
        }

        if(replaceSession) {
            // The cookie is queued before the field changes. Both happen only for replaceSession.
            addHeader(activeSession.createCookie());
            setServerSession(activeSession);
        }

        return activeSession;
    }

    protected Iterator<AbstractServerSession> getSessionIterator(Long orgId) throws ErrorCodeException {
        // A null org is rejected instead of iterating sessions across orgs.
        if(orgId == null) {
            throw new ErrorCodeException("Cannot get session iterator. OrgID is null.");
        }
        return getSessionServer().sessionIterator(orgId);
    }

    protected AbstractServerSession findSession(String sessionId, Long orgId) {
        // Looks the session up for the given org through the session server. It does not check
        // whether the session is active.
        return getSessionServer().loadCustomLayoutResource(sessionId, orgId);
    }

    public AbstractServerSession getServerSession() {
        return serverSession;
    }

    protected void setServerSession(AbstractServerSession serverSession) {
        // Replaces only the field and queues no cookie; openOrReuseSession adds the cookie itself.
        this.serverSession = serverSession;
    }

    /**
     * Tries credentials in a fixed order: basic auth, then an OAuth bearer token, then the TLS
     * client certificate, and finally cookies and session parameters. The first source that yields
     * a user wins.
     */
    private final AbstractServerSession resolveSessionFromCredentials(AppContext context) throws ErrorCodeException, SQLException, StatusException {
        UserId userid;
        try {
            // noBadRequest is true, so wrong basic auth credentials throw. Every failure is turned
            // into a 401 ErrorCodeException.
            userid = getUserIdFromRequest(true);
        } catch(Exception e) {
            throw new ErrorCodeException(e.getMessage(), 401, e);
        }
        // The bearer token is tried only when basic auth gave no user, either because the header
        // was absent or because the check yielded none.
        if (null == userid) {
            try {
                userid = getUserIdFromBearer();
            } catch(Exception e) {
                throw new ErrorCodeException("Could not get the UserID for the received bearer token.", 401, e);
            }
        }
        if(userid != null) {
            // The user's org must equal the org of the host name. A mismatch throws 401 instead of
            // opening a session in another org.
            if(!userid.getOrgId().equals(getOriginId())) {
                Logger.logError("The OrgId (" + userid.getOrgId() + ") of the pin account does not match the OrgId of the hostname ("+ getOriginId() + ").");
                throw new ErrorCodeException("The Org of the pin account does not match the Org of the hostname.", 401);
            }
            // Builds a new ServerSession from the user id. No cookie is queued for it here.
            return new ServerSession(userid, getOriginId());
        }

        if (getConnection().getUserCertificate() != null) {
            Connection connection = null;
            try {
                connection = context.openConnection();
                if (!getConnection().authenticateCertificate(null, false, connection)) {
                    // The user id comes from the connection after the certificate call. The
                    // person's last name is looked up only for the log line.
                    Long userIdIdFromCert = getConnection().getUserId().getId();
                    if (userIdIdFromCert != null) {
                        Person person = BusinessLogicRegistry.getInstance(PersonDao2.class).findPersonByUserId(userIdIdFromCert, connection);
                        String name = "";
                        if (person != null && person.getLastName() != null) {
                            name = "\"" + person.getLastName() + "\" ";
                        }
                        Logger.logVerbose("Certificate user " + name + "(UserId " + userIdIdFromCert + ") was successfully authenticated with a TLS client certificate");
                        userid = BusinessLogicRegistry.getInstance(UserIdService2.class).getUserId(userIdIdFromCert, connection);
                        if (!userid.getOrgId().equals(getOriginId())) {
                            Logger.logError("The OrgId (" + userid.getOrgId() + ") of the certificate user does not match the OrgId of the hostname (" + getOriginId() + ").");
                            throw new ErrorCodeException("The Org of the certificate user does not match the Org of the hostname.", 401);
                        }
                        // Commits before returning the session.
                        context.commitConnection(connection);
                        return new ServerSession(userid, getOriginId());
                    }
                }
            } catch (Exception e) {
                // Any failure, including the org-mismatch exception thrown just above, is passed
                // to handleException. The method then falls through to the cookie lookup, and
                // finally closes the connection on every path.
                context.handleException(connection, "Could not process the user certificate given during TLS client auth or could not look up the matching userid", e);
            } finally {
                context.closeConnection(connection);
            }
        }
        return getSessionFromCookies();
    }

    private final AbstractServerSession getSessionFromCookies() throws ErrorCodeException {
        // A session without a user skips the org check. A session with a user must belong to the
        // origin org, otherwise the lookup fails with 401.
        AbstractServerSession abstractServerSession = findActiveSession();
        if(abstractServerSession != null && abstractServerSession.getUserIdObject() != null) {
            UserId userid = abstractServerSession.getUserIdObject();
            if(!userid.getOrgId().equals(getOriginId())) {
                Logger.logError("The OrgId (" + userid.getOrgId() + ") of the user in the active session user does not match the OrgId of the hostname ("+ getOriginId() + ").");
                throw new ErrorCodeException("The Org of the user in the active session user does not match the Org of the hostname.", 401);
            }
        }
        return abstractServerSession;
    }

    /**
     * Builds the list of cookie names to try from the request path, starting with
     * getSessionCookieName. The order matters because the first name that leads to an active
     * session wins.
     */
    private final AbstractServerSession findActiveSession() {
        List<String> cookieNames = CollectionUtils.newList(new String[] {getSessionCookieName()});
        // The spextval name is added only when the licence enables it, and only on these two path
        // kinds.
        if (requestPath.isSignaturePortal()||requestPath.hasRestSegment("LongTermArchiveAccess")) { // add spext session cookie names on signature portal and archive access path
            cookieNames.add("secsign-server-spext-session-id");

            LicenceConfig licenceData = AppContext.getInstance().getLicence();
            if(licenceData.isSpextValEnabled()) {
                cookieNames.add("secsign-server-spextval-session-id");
            }
        }
        if (requestPath.isPortal()) { // add portal session cookie name on portal paths
            cookieNames.add("secsign-server-portal-session-id");
        }
        if (requestPath.isSamlEndpoint()) {
            cookieNames.add("secsign-saml-session-id");
        }
        if(requestPath.isSamlBrokerAuthorization()) {
            cookieNames.add("secsign-server-login-onboarding");
        }
        if(requestPath.isLoginOrOnboarding()) {
            cookieNames.add("secsign-server-login-onboarding");
            cookieNames.add("secsign-server-enrollment");
            cookieNames.add(("secsign-server-signup"));
        }
        // A missing cookie falls back to the secsign-sessionid parameter and then the bearer
        // token, so a token given that way is already tried under the first name. verify=true
        // means each hit is refreshed and its user is set on the connection.
        for (final String cookieName : cookieNames) {
            final String bearerToken = getBearerToken(cookieName);
            if (bearerToken != null) {
                AbstractServerSession activeSession = loadActiveSession(bearerToken, true);
                if (activeSession == null) {
                    Logger.logTrace("Did not find an active session for session ID '" + bearerToken + "' from the cookie " + cookieName + ".");
                } else {
                    Long orgId = activeSession.getOrgId();
                    Logger.logVerbose("Found an active session for session ID '" + bearerToken + "' from the cookie " + cookieName + " or a Bearer token. The session belongs to '" + activeSession.getUserName() + "' (userIdId: " + activeSession.getUserIdObject() + ", OrgId: " + orgId + ").");
                    return activeSession;
                }
            }
        }

        // On REST paths a SessionID parameter of the path is tried after all the cookie names.
        if (requestPath.isRestPath()) {
            String sessionId = requestPath.getParameter("SessionID");
            if (sessionId != null) {
                AbstractServerSession activeSession = loadActiveSession(sessionId, true);
                if (activeSession != null) {
                    Long orgId = activeSession.getOrgId();
                    Logger.logVerbose("Found an active session for session ID '" + sessionId + "' from the URL " + StringUtils.truncate(requestPath.toString(), 2048) + ". The session belongs to '" + activeSession.getUserName() + "' (userIdId: " + activeSession.getUserIdObject() + ", OrgId: " + orgId + ").");
                    return activeSession;
                }
                Logger.logTrace("Did not find an active session for session ID '" + sessionId + "' from the URL " + StringUtils.truncate(requestPath.toString(), 2048) + ".");
            }
        }
        // As a last resort the requestid parameter, which the legacy protocol returns as the
        // session id, is tried. Without it the result is null.
        return hasParameter("requestid")
                ? loadActiveSession(getParameter("requestid"), true)
                : null;
    }

    public AbstractServerSession getCurrentServerSession() {
        // Always reads the secsign-server-session-id cookie, even when a subclass changes
        // getSessionCookieName, and applies the full verification.
        return loadActiveSession(getBearerToken("secsign-server-session-id"), true);
    }

    /**
     * Returns null for a null or empty id, for a missing session server, and for an unknown or
     * inactive session. With verify true, a different client address or user agent is only logged
     * and the session is still returned. The session is then refreshed and, if it has a user, that
     * user is set on the connection.
     */
    protected AbstractServerSession loadActiveSession(String sessionId, boolean verify) {
        if(StringUtils.isNullOrEmpty(sessionId)) {
            return null;
        }
        SessionServer webServer = getSessionServer();
        if(webServer == null) {
            return null;
        }
        AbstractServerSession session = webServer.loadCustomLayoutResource(sessionId, getOriginId());
        if(session == null || !session.isActive()) {
            return null;
        }
        if(verify) {
            InetAddress inetAddress = this.getClientAddress();
            // A session whose stored client address is null makes equals return false, so it is
            // logged as a mismatch. An absent user agent skips the agent check.
            if(!inetAddress.equals(session.getClientAddress())) {
                Logger.logWarning("Found active session for ID '" + session.getSecSignId() + "' but the session connection address (" + session.getClientAddress().getHostAddress() + ") is different from current connection address (" + inetAddress.getHostAddress() + ")");
            }
            String userAgent = this.getRequest().getUserAgent();
            if(userAgent != null && !userAgent.equals(session.getUserAgent())) {
                Logger.logWarning("Found active session for ID '" + session.getSecSignId() + "' but the session user agent (" + session.getUserAgent() + ") is different from current connection user agent (" + userAgent + ")");
            }
            session.refresh();

            if (session.hasUser()) {
                // Later code that reads the user from the connection sees the session's user.
                getConnection().setUserId(session.getUserIdObject());
            }
        }
        return session;
    }

    protected boolean checkSecSignIdExists(String secSignId, Connection connection) {
        try {
            // Checks the ID in the effective org, meaning the session's org or else the host's
            // org. Any failure is logged and answered as false, so callers cannot tell a lookup
            // error from a missing ID.
            Long orgId = getEffectiveOrgId();
            return getIdServerClient().checkSecSignIdExists(secSignId, orgId, connection);
        } catch (Exception e) {
            Logger.logException(e, "Cannot check if SecSignID '" + secSignId + "' exists in SecPKI.");
            return false;
        }
    }

    /**
     * Opens a connection only when the database is enabled and usesTransaction is true.
     * Auto-commit is switched off, so the caller must commit. The connection is registered for
     * request-scoped lookups. Otherwise it returns null and callers must cope with that.
     */
    protected Connection openConnection(AppContext context) throws SQLException {
        Connection c = null;
        if(context.isDatabaseEnabled()) {
            if(usesTransaction()) {
                c = context.openConnection();
                c.setAutoCommit(false);
            }
        }
        if(c != null) {
            SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, c);
        } else {
            Logger.logInfo("Processing the request '" + StringUtils.truncate(requestPath.toString(), 2048) + "' without a database connection.");
        }
        return c;
    }

    protected boolean usesTransaction() {
        // A subclass returning false makes openConnection return null and the request runs without
        // a database.
        return true;
    }

    @Override
    protected void readBody(HttpRequest3 request, InputStream in) throws IOException, StatusException {
        // Only POST, PUT and PATCH bodies are read. Other methods leave the body unread.
        if (!request.isPost() && !request.isPut() && !request.isPatch()) {
            return;
        }

        // Check content type
        String contentType = request.getContentType();

        // Spaces are removed before matching, so "application/json; charset=utf-8" becomes
        // "application/json;charset=utf-8" before its media type is taken.
        String value = contentType == null ? "" : StringUtils.replace(contentType, " ", "");

        String mediaType = LineReader.getMediaType(value);
        // A null media type is read like a form body. Because that case ends here, the later
        // branches never call equals on null.
        if (mediaType == null || mediaType.equals("application/x-www-form-urlencoded")
        || mediaType.equals("application/json")) {
            request.readBody(in);
        }
        // Mobile client
        else if (value.equals("application/gzip;secsignmobile=v1")
        || value.equals("application/java-serialized-object")){
            request.readBody(in);
        }

		// XML and SOAP requests check a present basic auth header without failing
		else if (mediaType.equals("application/xml") || mediaType.equals("text/xml") || mediaType.equals("application/soap+xml")) {
            // With noBadRequest false, wrong credentials yield null instead of an exception, and
            // the result is discarded. The body is read either way.
            getUserIdFromRequest(false);
		    request.readBody(in);
		}
		else if (mediaType.equals("multipart/form-data")) {
		    AbstractServerSession session;
            try {
                // An org mismatch of the cookie session turns into a StatusException, so the
                // upload is refused.
                session = getSessionFromCookies();
            } catch(ErrorCodeException e) {
                throw new StatusException("Multi part upload not availble: " + e.getMessage(), e);
            }

			if(session == null) {
			    // Without a cookie session, credentials are tried through resolveServerSession.
			    // That also returns null when the database is disabled, which refuses the upload.
			    if(resolveServerSession() == null) {
                    throw new StatusException("Multi part upload must be authenticated.");
                }
			}
			request.readBody(in);
        }
    }

    protected static int getRequestCode(String request) {
        // Null and unknown names both map to 4000, the logout code. For example "reqFoo" becomes
        // 4000.
        if(request == null) {
            return 4000;
        }
        Integer requestCode = requestCodes.get(request);
        return requestCode == null ? 4000 : requestCode;
    }

    public void sendError(int statusCode, String message, boolean setAuthHeader, Throwable exception, Connection connection) {
        // An HTML request gets a rendered error page. A 404 is logged as a warning and other
        // statuses as errors. If rendering or sending fails, this is only logged and no other
        // reply is sent.
        if (isHtml()) {
            String logMessage = message + " (sending status '" + statusCode + "' to client " + getClientAddress() + ")";
            if (statusCode == 404) {
                Logger.logWarning(logMessage);
            } else {
                Logger.logError(logMessage);
            }
            AdminPage errorPage = DashboardLoginRouter.createErrorAction(statusCode, this, exception, connection);
            try {
                String authHeader = setAuthHeader ? "Basic realm=SecPKI" : null;
                sendErrorResponse(statusCode, errorPage.render().toString(), authHeader);
            } catch(Exception e) {
                Logger.logException(e, "SecSign ID web server connection request process error failed");
            }
        } else {
            // Non-HTML requests get the error map in the request's format, with the HTTP status
            // also used as the error code. setAuthHeader adds a Basic realm challenge to the
            // reply.
            String authHeader = setAuthHeader ? "Basic realm=SecPKI" : null;
            sendErrorResponse(statusCode, buildErrorBody(statusCode, message, statusCode , exception), authHeader);
        }
    }

    @Override
    protected void dispatchRequest() {
        // A return carrying state, code and refId is sent back to the signature process UI. state
        // is appended as a path segment after /rest/signatureportal/v1/ui/SignatureProcess/, and
        // refId and code are passed on as RefId and Code. Status 303 makes the browser follow with
        // a GET.
        if (hasParameter("state") && hasParameter("code") && hasParameter("refId")) {
            // redirect back to the signature process
            String state = getParameter("state");
            String url = UrlBuilder.forOrg(getSessionOrgId())
                    .appendPath("/rest/signatureportal/v1/ui/SignatureProcess/")
                    .appendPath(state)
                    .withParameters(new String[] {
                            "RefId", getParameter("refId"),
                            "Code", getParameter("code")
                    })
                    .build();
            sendRedirect(url, 303, null);
        } else if ((isFormPost() || isFileDownload()) && !getPath().isEmpty()) {
            if (isStaticResourcePath()) {
                processStaticFile();
            } else {
                serveResource(requestPath.getPath());
            }
        } else {
            processSessionRequest();
        }
    }

    @Deprecated
    private final void processSessionRequest() {
        AppContext context = AppContext.getInstance();
        Connection connection = null;

        getRequest();
        String secSignId = getParameter("secsignid");
        String requestId = getParameter("requestid");
        String requestAsStr = getParameter("request");
        int reqCode = getRequestCode(requestAsStr);
        AbstractServerSession session = getServerSession();

        // A missing request name becomes reqIndex for HTML clients. For other clients it becomes
        // reqLogout, because getRequestCode(null) already gave 4000.
        if(requestAsStr == null) {
            if(isHtml()) {
                requestAsStr = "reqIndex";

                reqCode = getRequestCode(requestAsStr);
            } else if(reqCode != 4000) {
                Logger.logError("Request name is null. Cannot process request '" + requestAsStr + "' for " + "secsignid" + " '" + secSignId + "'");
                sendText(buildErrorResponse(403, "request is null"));
                return;
            } else {
                requestAsStr = "reqLogout";
                reqCode = getRequestCode(requestAsStr);
            }
        }

        try {
            // Opened directly from the context, so auto-commit is not switched off here as it is
            // in openConnection(AppContext).
            connection = context.openConnection();

            // The request scope must exist before the connection can be registered in it.
            SecPkiSessionRegistry.getInstance().ensureRequestScope();
            SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, connection);

            // When tryGlobalRedirect has sent a redirect, nothing else is sent, but the connection
            // is still committed.
            if(!tryGlobalRedirect(session, reqCode, connection)) {
                if(isHtml()) {
                    HtmlTemplatePage page = processAuthRequest(session, reqCode, connection);
                    sendResponse(page);
                } else {
                    // Non-HTML requests must name the SecSign ID. Without it they get a 403 and
                    // the connection is neither committed nor rolled back here, only closed in
                    // finally.
                    if(secSignId == null) {
                        Logger.logError("secsignid name is null. Cannot process request '" + requestAsStr + "'");
                        sendText(buildErrorResponse(403, "secsignid is null"));
                        return;
                    }

                    Logger.logInfo("Processing request '" + requestAsStr + "' (request code " + reqCode + ") for SecSign ID '" + secSignId + "' in session '" + session + "'.");

                    // An existing session must carry a SecSign ID that equals the requested one
                    // ignoring case, and that ID must still exist on the ID server. Otherwise the
                    // request gets a 403 or a 500.
                    if(session != null) {
                        String secSignIdFromSession = session.getSecSignId();
                        if(secSignIdFromSession == null) {
                            Logger.logError("Session does not contain any value for SecSign ID");
                            sendText(buildErrorResponse(403, MessageCatalog.getMessage(getLanguage(), 50006007)));
                            return;
                        } else if(!secSignIdFromSession.equalsIgnoreCase(secSignId)) {
                            Logger.logError("SecSign ID from header '" + secSignId + "' does not match sessions SecSign ID '" + secSignIdFromSession + "'.");
                            sendText(buildErrorResponse(403, MessageCatalog.getMessage(getLanguage(), 50006008, secSignId, secSignIdFromSession)));
                            return;
                        }
                        if(!checkSecSignIdExists(session.getSecSignId(), connection)) {
                            Logger.logError("SecSign ID '" + session.getSecSignId() + "' could not be found on ID server.");
                            sendText(buildErrorBody(500, "There is no SecSign ID '" + session.getSecSignId() + "'", -1, session.getSecSignId()));
                            return;
                        }
                    }

                    // With requestid and a session, the authsessionid parameter must equal the
                    // session's authentication session id. For example, session id 42 with "42"
                    // passes. "abc" parses to nothing, keeps 0 and is refused, since 0 never
                    // matches a session that passed the check above.
                    if(requestId != null && session != null) {
                        long authSessionId = session.getAuthSessionId();
                        if(authSessionId == 0) {
                            Logger.logError("Session does not contain an authentication session id");
                            sendText(buildErrorResponse(403, "session has no authentication session id"));
                            return;
                        }

                        long id = 0;
                        try {
                            id = Long.parseLong(getParameter("authsessionid"));
                        } catch(Exception e) {
                            Logger.logException(e, "Couldnt parse authentication session id from http request header: " + e.getMessage());
                        }
                        if(authSessionId != id) {
                            Logger.logError("Authentication session id from header does not match sessions authentication session id.");
                            sendText(buildErrorResponse(403, "mismatch of authentication session id in header and session"));
                            return;
                        }
                    }

                    Map<String, Object> response = dispatchRequest(session, reqCode, connection);

                    // A map holding an "error" entry is answered as a 500 carrying that text. Any
                    // other map, including null, is serialized as the reply.
                    if(response != null && response.get("error") != null) {
                        sendText(buildErrorResponse(500, (String) response.get("error")));
                    } else {
                        sendText(serializeResponse(response));
                    }
                }
            }

            context.commitConnection(connection);
        } catch(Exception e) {
            // handleException gets the connection before any reply is built. HTML clients then see
            // the queued message on the dashboard when their session is active with a user, and on
            // the logout page otherwise.
            context.handleException(connection, e);
            if(isHtml()) {
                if(e instanceof ErrorCodeException) {
                    addMessage(((ErrorCodeException)e).getLocalizedMessage(true, getLanguage()));
                } else {
                    addMessage(MessageCatalog.getMessage(getLanguage(), 50006001, e.getMessage()));
                }
                if(session != null && session.hasUser() && session.isActive()) {
                    sendResponse(createPageResponse(connection));
                } else {
                    sendResponse(logoutAndRespond(session, connection));
                }
            } else {

                // An ErrorCodeException keeps its code and data in the reply. Other exceptions
                // become a generic 500 with their message.
                if(e instanceof ErrorCodeException) {
                    ErrorCodeException error = (ErrorCodeException) e;
                    sendText(buildErrorBody(500, error.getLocalizedMessage(true, getLanguage()), error.getErrorCode(), error.getData()));
                } else {
                    sendText(buildErrorResponse(500, "Error during processing request: " + e.getMessage()));
                }
            }
        } finally {
            context.closeConnection(connection);
        }
    }


    /**
     * Returns true when it has already sent a response. A request without a session may be
     * redirected to the org's global identity provider. An index request without an active session
     * with a user goes to the login page.
     */
    protected boolean tryGlobalRedirect(AbstractServerSession session, int reqCode, Connection connection) {
        if(session == null) {
            boolean redirected = redirectToIdp(requestPath.getPath(), requestPath.getQuery(), getEffectiveOrgId(), connection);
            if(redirected) {
                return redirected;
            }
        }

        if(reqCode == 1000 && (session == null || !session.isActive() || !session.hasUser())) {
            sendRedirect(DashboardLoginRouter.loginPath(), 303, null);
            return true;
        }

        return false;
    }

    /**
     * Returns the first redirect that applies: a SAML global provider, then an OIDC one. When a
     * provider exists but is not licensed, or its request cannot be built, it returns the login
     * path. It returns null when neither provider exists, and also when building the OIDC URL
     * fails, so the caller then sends no redirect.
     */
    private final String getGlobalIdpRedirect(Long orgId, Connection connection) {
        Logger.logVerbose("Initialize global Identity Provider redirect");

        AppContext context = AppContext.getInstance();

        SamlIdentityProvDao samlIdentityProvDao = new SamlIdentityProvDao(context, getAuthContext());
        SamlIdentityProv samlIdentityProv = null;
        try {
            // A failed lookup is treated like having no SAML provider and the code moves on to
            // OIDC.
            samlIdentityProv = samlIdentityProvDao.findGlobalLoginProvider(orgId, connection);
        } catch (StatusException e) {
            Logger.logVerbose("Could Not Find the Saml Identity Provider configured as global IDP.");
        }
        if(samlIdentityProv != null) {
            if(context.getLicence().isSamlEnabled()) {
                Logger.logVerbose("Global redirect with SAML Identity Provider '" + samlIdentityProv.getName() + "'");

                // Set target URL to referer path of request
                String targetURL = getRequest().getReferer();
                // An empty referer, or one containing DashboardLogout, is dropped so the login
                // does not return to the logout page. The SAML request then goes without a target.
                if(targetURL == null || targetURL.isEmpty() || targetURL.contains("DashboardLogout")) {
                    targetURL = null;
                }

                String url;
                try {
                    url = RedirectUrlBuilder.createRedirectUrl(RedirectUrlBuilder.createSamlRequest(samlIdentityProv, orgId), targetURL, orgId, samlIdentityProv.getAssertConsAttr(), samlIdentityProv.getName(), false, null);

                    return url;
                } catch (IOException | SamlException e) {
                    Logger.logVerbose("An Error excepted during generating the encoded SAML Request: " + e);
                    return DashboardLoginRouter.loginPath();
                }
            }

            Logger.logVerbose("SAML IdP is configured for global login, but using SAML IdP is not enabled in the licence.");
            return DashboardLoginRouter.loginPath();
        }

        Logger.logVerbose("No global SAML Identity Provider found");

        OidcIdentityProvDao oidcIdentityProvDao = new OidcIdentityProvDao(context, getAuthContext());
        OidcIdentityProv oidcIdentityProvider = null;
        try {
            // A failed lookup is treated like having no OIDC provider.
            oidcIdentityProvider = oidcIdentityProvDao.findGlobalLoginProvider(orgId, connection);
        } catch (StatusException e) {
            Logger.logVerbose("Could Not Find the OIDC Identity Provider configured as global IDP.");
        }
        if(oidcIdentityProvider != null) {
            if(context.getLicence().isOidcEnabled()) {
                OidcFlow oidcFlow = new OidcFlow(getAuthContext(), oidcIdentityProvider.getName(), orgId);
                try {

                    Logger.logVerbose("Global redirect with OIDC Identity Provider '" + oidcIdentityProvider.getName() + "'");
                    String url = oidcFlow.buildAuthorizationUrl(connection);
                    // The state cookie is kept in the field, where redirectToIdp adds it to the
                    // redirect.
                    oidcStateCookie = oidcFlow.createStateCookie();

                    return url;
                } catch (OidcUrlException e) {
                    Logger.logException(e, "Could not resolive the Authorization URL of the identity Provider '" + oidcIdentityProvider.getName() + "'.");
                }
            } else {
                Logger.logVerbose("OIDC IdP is configured for global login, but using OIDC IdP is not enabled in the licence.");
                return DashboardLoginRouter.loginPath();
            }
        }
        Logger.logVerbose("No global OIDC Identity Provider found");
        return null;
    }
    /**
     * Sends a 303 to the global provider with a cookie holding the original path and query, plus
     * the OIDC state cookie when one was created. It returns true only when that redirect was
     * sent.
     */
    protected boolean redirectToIdp(String path, String query, Long orgId, Connection connection) {
        if (orgId == null) {
            // A null org falls back to the org of the host name.
            orgId = getOriginId();
        }
        Logger.logVerbose("Check if IDP global Login is enabled for org " + orgId);
        String redirectUrl = getGlobalIdpRedirect(orgId, connection);
        if(StringUtils.isNullOrEmpty(redirectUrl)) {
            return false;
        }

        List<Cookie> cookies = CollectionUtils.newList(
                new Cookie("secsign-target-path", UrlBuilder.create(path, query)));
        // An OIDC provider's redirect back is taken only with the state set in this cookie.
        if (oidcStateCookie != null) {
            cookies.add(oidcStateCookie);
        }

        // A username query parameter can keep a known user on local login, checked below.
        String loginName = MapValues.getFirstValidString(CrlUrl.parseQuery(query), new String[] {"username"});

        if(StringUtils.isNotEmpty(loginName)) {
            try {
                SecPkiSessionRegistry sessionRegistry = SecPkiSessionRegistry.getInstance();
                SecSignID secSignID = sessionRegistry.getSecSignIdService().getSecSignIdByName(loginName, orgId, false);
                if (secSignID != null) {
                    // A user with no terms-of-service version is redirected only after at least
                    // one earlier SAML or OIDC login. With zero such logins it stays local. A user
                    // with a version is redirected only when that version is an external login
                    // method.
                    if (secSignID.getTosVersion() == null) {
                        SecSignIdUseBl secSignIdUseService = new SecSignIdUseBl(AppContext.getInstance(), getAuthContext());
                        final long loginCount = secSignIdUseService.countSamlAndOidcLogins(secSignID.getId(), connection);
                        if (loginCount < 1) {
                            return false;
                        }
                    } else {
                        if (!LoginMethod2.isExternalLogin(secSignID.getTosVersion())) {
                            return false;
                        }
                    }
                }
            } catch (ErrorCodeException | QbePatternConditionException | SQLException e) {
                Logger.logException(e);
            }
        }
        sendRedirect(redirectUrl, 303, cookies);

        return true;
    }

    @Deprecated
    protected HtmlTemplatePage processAuthRequest(AbstractServerSession session, int requestCode, Connection connection) throws ErrorCodeException {
        switch (requestCode) {
            case 1000:
                if(session != null && session.isActive() && session.hasUser() && session.getSecSignId() != null &&
                        TosConfirmationPage.needsTosConfirmation(session.getSecSignIdBo(), connection)) {
                    sendRedirect("/rest/v1/UserConfirmation", 303, null);
                    return null;
                }
                return createPageResponse(connection);
            default:
                return logoutAndRespond(session, connection);
        }
    }

    @Deprecated
    protected Map<String, Object> dispatchRequest(AbstractServerSession session, int requestCode, Connection connection) throws ErrorCodeException {
        switch (requestCode) {
            case 4000:
                return logoutSession(session, connection);
            case 10001:
                return buildMobileAuthResponse(connection);
            case 10002:
                return getAuthSessionState(session, connection);
            case 10003:
                return cancelAuthSession(session, connection);
        }
        return null;
    }

    @Deprecated
    private final Map<String, Object> logoutSession(AbstractServerSession session, Connection connection) {
        logoutAndRespond(session, connection);
        return Collections.emptyMap();
    }

    protected void sendFailure(String message, Throwable exc, Connection connection) {
        // The message is queued before the error page is created. The reply always has status 500.
        if (StringUtils.isNotEmpty(message)) {
            addMessage(message);
        }
        HtmlTemplatePage errorPage = DashboardLoginRouter.createErrorAction(500, this, exc, connection);
        sendBuilderWithStatus(500, errorPage.render());
    }

    /**
     * Issues an OAuth authorization code for an OIDC login and returns the client's redirect URI
     * with code and state appended. It throws OAuthException with code 3 when the SecSign ID is
     * not in the client's allowed user groups, or when that check fails.
     */
    protected String buildOAuthRedirect(OidcSession oidcSession, Connection connection) throws OAuthException {
        String state = oidcSession.getState();
        OidcClient oidcClient = oidcSession.getOidcClient();
        String externalName = oidcSession.getSubject();
        String secSignIdValue = oidcSession.getNonce();
        String ticket = oidcSession.getTicket();
        String secSignId = oidcSession.getSecSignId();

        Logger.logVerbose("Check permissions of SecSignID '" + secSignId + "' to generate an OAuth authorization code.");
        OidcClientUsrGroupDao oidcClientUsrGroupDao = new OidcClientUsrGroupDao(AppContext.getInstance(), getAuthContext());
        try {
            if(!oidcClientUsrGroupDao.isSecSignIdAllowed(oidcClient.getId(), secSignId, oidcSession.getOrgId(), connection)) {
                throw new OAuthException("The SecSign ID '" + secSignId + "' is not allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID " + oidcClient.getId() + ".", 3);
            }
        } catch (StatusException e) {
            throw new OAuthException("Could not check in the database if the SecSign ID '" + secSignId + "' is allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID " + oidcClient.getId() + ".", 3, e);
        }

        AuthSession2 authSession = oidcSession.getAuthSession();
        // remember stays null when the OIDC session has no authentication session.
        Boolean remember = authSession == null ? null : authSession.isRemember();

        OAuthSession oauthSession = OAuthSessionManager.getInstance().createSession(secSignId, externalName, secSignIdValue, ticket, oidcClient, remember, oidcSession.getLdapDirId());

        String redirectUri = oidcClient.getRedirectUri();
        String sb;
        // A '?' after the first character means the URI already has a query, so '&' is used. For
        // example "cb?x=1" gives "cb?x=1&code=C&state=S" and "cb" gives "cb?code=C". A '?' at
        // index 0 counts as no query.
        if (redirectUri.indexOf('?') > 0) {
            sb = redirectUri + '&';
        } else {
            sb = redirectUri + '?';
        }
        sb = sb + "code=" + oauthSession.getAuthCode().getValue();
        if (null != state) {
            sb = sb + "&state=" + state;
        }

        Logger.logInfo("SecSign ID with the external GUID " + externalName + " has authenticated. Redirecting the browser to '" + sb + "' as specified in the OpenID Connect Authorize request.");
        return sb;
    }

    /**
     * Asks the ID server to create an authentication session and maps its failures to
     * ErrorCodeException codes. The SecSign ID is trimmed and lower-cased first, so " Alice "
     * becomes "alice".
     */
    protected AuthSession2 createAuthSession(String secSignId, String serviceName, String serviceAddress, String clientName, String clientVersion, boolean showAccessPass, boolean requestConfirmation, boolean wantToEnroll, LocalizedStrings localizedStrings, int anonymous, List<String> startOccupations, List<? extends AuthSessionAction> actions, Connection connection) throws ErrorCodeException {
        HttpRequest3 request = getRequest();
        if(secSignId != null) {
            secSignId = secSignId.trim().toLowerCase();
        }
        InetAddress clientAddress = getClientAddress();
        InetAddress remoteAddress = getRemoteAddress();
        // For the JS API client, the server's own local address is sent in place of the remote
        // address.
        if("SecSignIDApi_JS".equals(clientName)) {
            remoteAddress = getLocalAddress();
        }

        AuthSessionResult authSessionResult;
        try {
            authSessionResult = getIdServerClient().createAuthSession(
                    secSignId, getOriginId(), request.getUserAgent(), clientAddress,
                    serviceName, serviceAddress, remoteAddress, clientName, clientVersion,
                    showAccessPass, requestConfirmation, wantToEnroll, localizedStrings, anonymous, startOccupations, actions, connection);
        } catch(CodedAuthException e) {
            String[] errorParams = null;
            int errorCode;
            // Only server codes 2 and 37 carry message parameters: the SecSign ID, plus the
            // service name for 37. Unlisted codes map to 9000000, and non-coded exceptions to 500.
            switch (e.getCode()) {
                case 2:
                    errorParams = new String[] { secSignId };
                    errorCode = 2000000;
                    break;
                case 9:
                    errorCode = 2000009;
                    break;
                case 11:
                    errorCode = 2000007;
                    break;
                case 18:
                    errorCode = 2000008;
                    break;
                case 22:
                    errorCode = 2000006;
                    break;
                case 37:
                    errorParams = new String[] { secSignId, serviceName };
                    errorCode = 2000010;
                    break;
                default:
                    errorCode = 9000000;
            }
            throw new ErrorCodeException("Could not create authentication session for " + secSignId + ": " + e.getMessage(), errorCode, errorParams, e);
        } catch(Exception e) {
            throw new ErrorCodeException("Could not create authentication session for " + secSignId + ": " + e.getMessage(), 500, e);
        }

        // A result that reports an error becomes error code 2000006.
        if(authSessionResult.hasError()) {
            String errorMessage = authSessionResult.getErrorMessage();
            int errorCode = 2000006;
            throw new ErrorCodeException(errorMessage, errorCode);
        }

        return authSessionResult.getAuthSession();
    }

    /**
     * Request the server to create an authentication session and thereby start the authentication.
     */
    protected AbstractServerSession startAuthentication(AbstractServerSession session, String secSignId, String serviceName, String serviceAddress, String clientName, String clientVersion, boolean showAccessPass, boolean requestConfirmation, Connection connection) throws ErrorCodeException {
        AuthSession2 authSession = createAuthSession(secSignId, serviceName, serviceAddress, clientName, clientVersion, showAccessPass, requestConfirmation, false, null, 0, null, null, connection);

        Logger.logInfo("Got authentication session '" + authSession.getSessionId() + " which will expire at " + authSession.getExpiryTime() + ".");

        // The new session takes the type of the given session, or 1 without one. replaceSession is
        // true, so it becomes this request's session and its cookie is queued.
        int type = 1;
        if(session != null) {
            type = session.getType();
        }
        AbstractServerSession newSession = openSession(session, secSignId, type, true);
        newSession.setAuthSession(authSession);

        byte[] icon = authSession.getIconData();
        // Without icon data the authentication session is suspended on the server. The session is
        // still returned to the caller.
        if (icon == null) {
            Logger.logError("No icon data could be found. the authentication session with ID " + authSession.getSessionId() + " is invalid and will be suspended. the user cannot authenticate the auth session.");
            if (newSession.getAuthSession() != null) {
                try {
                    getIdServerClient().suspendAuthSession(newSession.getAuthSessionId(), getLocalAddress(), clientName, getOriginId(), connection);
                } catch (CodedAuthException e) {
                    Logger.logError("Cannot cancel authentication of existing session for '" + newSession.getSecSignId() + "'. Cancel authentication session anyway.");
                    throw new ErrorCodeException(e.getMessage(), 2000002, e);
                }
            } else {
                Logger.logError("Session '" + newSession.getSessionId() + "' does not own an authentication session");
            }
        }
        return newSession;
    }

    /**
     * Starts an authentication session for the requested SecSign ID and returns its data.
     */
    @Deprecated
    protected Map<String, Object> buildMobileAuthResponse(Connection connection) throws ErrorCodeException {
        // Reads the parameters with getRequestParameter, so they come from request parameters and
        // not from a JSON body.
        HttpRequest3 request = getRequest();

        String secSignId = request.getRequestParameter("secsignid");
        if(secSignId != null) {
            secSignId = secSignId.trim().toLowerCase();
        }

        Map<String, Object> responseMap = new HashMap<>();

        try {
            String serviceName = request.getRequestParameter("servicename");
            // A missing service name defaults to "SecSign ID Server" and a missing address to the
            // empty string.
            if(serviceName == null) {
                serviceName = "SecSign ID Server";
            }
            String serviceAdr = request.getRequestParameter("serviceaddress");
            if(serviceAdr == null) {
                serviceAdr = "";
            }
            String clientName = request.getRequestParameter("apimethod");
            String clientVersion = request.getRequestParameter("pluginname");
            boolean showMagicIcon = true;
            boolean requestConfirmation = true;

            String value = request.getRequestParameter("showaccesspass");
            // parseBoolean makes "true" in any letter case true and every other value false.
            // requestConfirmation is always true here.
            if(value != null) {
                showMagicIcon = Boolean.parseBoolean(value);
            }

            // Always starts from no session, so a fresh session is opened and becomes this
            // request's session.
            AbstractServerSession newSession = startAuthentication(null, secSignId, serviceName, serviceAdr, clientName, clientVersion, showMagicIcon, requestConfirmation, connection);
            AuthSession2 authSession = newSession.getAuthSession();
            byte[] icon = authSession.getIconData();
            String imgData = new String(Base64Codec.encode(icon, false), StandardCharsets.UTF_8);

            responseMap.put("secsignid", secSignId);
            responseMap.put("servicename", serviceName);
            responseMap.put("serviceaddress", serviceAdr);
            responseMap.put("authsessionid", authSession.getSessionId());
            responseMap.put("authsessionstate", authSession.getState());
            responseMap.put("authsessionicondata", imgData);
            responseMap.put("requestid", newSession.getSessionId());

            // requestid is the new session's id, which a later request sends back so
            // findActiveSession can find the session.
            responseMap.put("idserverurl", AppContext.getInstance().getIdServerConfig().resolveUrl(authSession.getServerUrl()).toString());
        } catch(ErrorCodeException e) {
            // Code 2000006 is answered as an "error" entry, which processSessionRequest sends as a
            // 500. Other ErrorCodeExceptions propagate, and other exceptions are wrapped.
            if(e.getErrorCode() == 2000006) {
                responseMap.put("error", e.getLocalizedMessage(true, getLanguage()));
                return responseMap;
            }
            throw e;
        } catch(Exception e) {
            throw new ErrorCodeException("SecSignID connection mobil auth error during processing request for " + secSignId + ": " + e.getMessage(), e);
        }

        return responseMap;
    }

    /**
     * Returns the state of the session with informations about the access pass.
     * <ul>
     * <li>secsignid
     * <li>authsessionid
     * <li>authsessionstate
     * <li>message
     * </ul>
     */
    @Deprecated
    protected Map<String, Object> getAuthSessionState(AbstractServerSession session, Connection connection) throws ErrorCodeException {
        Map<String, Object> ret = new HashMap<>();

        // A null session gives an error entry instead of an exception.
        if(session == null) {
            ret.put("error", "session is null. Therefore the request 'ReqGetAuthSessionState' cannot be processed.");
            return ret;
        }

        String secSignId = session.getSecSignId();
        long authSessionId = session.getAuthSessionId();

        try {
            Logger.logInfo("Retrieving the state of the authentication session '" + authSessionId + "' of SecSign ID '" + secSignId + "'.");

            SecSignIdStateResponse secSignIdStateResponse = getIdServerClient().getAuthSessionState(authSessionId, session.getOrgId());
            int authSessionState = secSignIdStateResponse.getState();
            Logger.logInfo("Authentication session '" + authSessionId + " has state " + SecSignIdStateResponse.describeState(authSessionState) + " (" + authSessionState + ").");

            boolean cancelSession = false;
            String message = null;
            // States 4, 6 and 5 end a session that has no user yet. States 2 and 8 end such a
            // session through endSession and report expiry. State 3 takes the user name from the
            // server in place of the alias. Other states only report the state.
            switch (authSessionState) {
                default:
                    break;
                case 4:
                    cancelSession = true;
                    message = "You have denied the access pass.";
                    break;
                case 6:
                    cancelSession = true;
                    message = "Session was canceled.";
                    break;
                case 2:
                case 8:
                    if(!session.hasUser()) {
                        session.endSession();
                    }
                    message = "Auth session is expired";
                    break;
                case 3:
                    String setSecSignId = secSignIdStateResponse.getUserName();
                    // The returned secsignid entry may be null when the server gives no name.
                    if (null != setSecSignId) {
                        Logger.logInfo("The actual user name of the SecSign ID alias '" + secSignId + "' is '" + setSecSignId + "'.");
                        session.getAuthSession().setUserName(setSecSignId);
                    }
                    ret.put("secsignid", setSecSignId);
                    break;
                case 5:
                    cancelSession = true;
                    message = "The SecSign ID Server has retracted the access pass for security reasons.";
                    break;
            }

            // A session that already has a user is kept even when the authentication is cancelled.
            if(cancelSession && !session.hasUser()) {
                session.end();
            }
            ret.put("authsessionid", authSessionId);
            ret.put("authsessionstate", authSessionState);
            if(message != null) {
                ret.put("message", message);
            }
            Logger.logInfo("The state of the authentication session '" + authSessionId + "' of '" + secSignId + "' is " + SecSignIdStateResponse.describeState(authSessionState) + " (authSessionState="+ authSessionState + ")");

        } catch(Exception e) {
            // Any failure, including one from the ID server call, becomes error code 2000004.
            throw new ErrorCodeException("Could not get the authentication session state for " + secSignId + ": " + e.getMessage(), 2000004, e);
        }

        return ret;
    }

    /**
     * Cancel the authentication session of the session.
     */
    @Deprecated
    protected Map<String, Object> cancelAuthSession(AbstractServerSession session, Connection connection) throws ErrorCodeException {
        Map<String, Object> ret = new HashMap<>();

        if(session == null) {
            ret.put("error", "session is null. Therefore the request 'ReqCancelAuthSession' cannot be processed.");
            return ret;
        }

        long authSessionId = session.getAuthSessionId();
        String secSignId = session.getSecSignId();
        String methodName = getRequest().getRequestParameter("apimethod");

        try {
            Logger.logInfo("Canceling the authentication session '" + authSessionId + "' of SecSignID '" + secSignId + "'.");

            // A failed state query leaves state 0, so the server-side cancel is skipped.
            int state = 0;
            try {
                SecSignIdStateResponse secSignIdStateResponse = getIdServerClient().getAuthSessionState(authSessionId, session.getOrgId());
                state = secSignIdStateResponse.getState();
                Logger.logInfo("Got session state " + state + " before canceling");
            } catch(Exception e) {
                Logger.logInfo("Error checking state of auth session before canceling: " + e.getMessage());
            }

            // Only states 1 and 7 are cancelled on the ID server. The local session is ended
            // whatever the state.
            if(state == 1 || state == 7) {
                getIdServerClient().cancelAuthSession(authSessionId, getLocalAddress(), methodName, session.getOrgId(), connection);
            }

            session.end();

            // Set response.
            ret.put("authsessionid", authSessionId);
            // The reply always reports state 6, even when the server session was not cancelled.
            ret.put("authsessionstate", 6);
        } catch(Exception e) {
            throw new ErrorCodeException("Cannot cancel the authentication session for " + secSignId + ": " + e.getMessage(), 2000002, e);
        }

        return ret;
    }

    protected void sendResponse(HtmlTemplatePage page) {
        // A page with a prepared template sends that resource. Otherwise the rendered builder is
        // sent. A null page sends an empty 200 text reply.
        if(page != null) {
            HttpResponse response = page.getTemplate();
            if( null != response){
                sendContent(response);
            } else {
                sendBuilder(page.render());
            }
        } else {
            sendText("");
        }
    }

    protected void sendContent(HttpResponse resource) {
        // Sent as status 200 and not cacheable, with the session-alive flag set unless the request
        // asked for no caching. The resource is finished after sending.
        sendContent(200, resource, false, !getRequest().isNoCache());
        resource.finish();
    }

    private final void processStaticFile() {
        AppContext context = AppContext.getInstance();

        // Static pages need a database connection, so without one the reply is 503.
        if(!context.isDatabaseEnabled()) {
            sendErrorResponse(503,"no database connection", null);
            return;
        }

        String path = requestPath.getPath();
        StringBuilder contentBuilder;
        Connection connection = null;
        try {
            connection = context.openConnection();
            HtmlTemplatePage page;
            // The page class is chosen by suffix: .js, .css, and everything else as an admin page.
            if (path.endsWith(".js")) {
                page = new JavaScriptDocument(this, path, connection);
            } else if (path.endsWith(".css")) {
                page = new OrgThemeCssPage(this, path, connection);
            } else {
                page = new AdminPage(this, path, connection);
            }

            // Committed before the reply is sent.
            connection.commit();

            boolean cacheable = page.isCacheable();
            boolean clientSessionAlive = false;
            HttpResponse resource;
            if(page.getTemplate() != null) {
                resource = page.getTemplate();
            } else {
                contentBuilder = page.render();
                byte[] content = contentBuilder.toString().getBytes(getCharset());
                resource = new HttpResponse(content, null, path);
            }

            sendContent(200, resource, cacheable, clientSessionAlive);
        } catch(Exception e) {
            // Any failure ends as a 404 for the path, after handleException.
            context.handleException(connection, e);
            sendNotFound(path);
        } finally {
            context.closeConnection(connection);
        }
    }

    /**
     * Ends the given session, logging the first queued message if there is one. The page is chosen
     * from this.serverSession, not from the argument.
     */
    public HtmlTemplatePage logoutAndRespond(AbstractServerSession session, Connection connection) {
        if(session != null) {
            String secSignId = session.getSecSignId();
            String sessionId = session.getSessionId();
            session.end();
            Logger.logInfo("Logged out SecSign ID '" + secSignId + "'. Ended session '" + sessionId + "'." + (hasMessages() ? " message=" + peekMessage() : ""));
        }

        return createPageResponse(connection);
    }

    protected String buildErrorResponse(int errorCode, String msg) {
        // Uses -1 as the error code and no error entity.
        return buildErrorBody(errorCode, msg, -1, null);
    }

    protected String buildErrorBody(int errorCode, String msg, int code, Object data) {
        // Builds four entries (error, errormsg, errorcode, errorentity); the capacity 3 is only a
        // sizing hint. They are serialized in the format the request asked for.
        Map<String, Object> responeMap = new HashMap<>(3);
        responeMap.put("error", errorCode);
        responeMap.put("errormsg", msg);
        responeMap.put("errorcode", code);
        responeMap.put("errorentity", data);
        return serializeResponse(responeMap);
    }

    /**
     * Builds an xml, json or plain text response using a StringBuilder to build the result string
     *
     * @param data the data
     * @return the string
     */
    protected String serializeResponse(Map<String, Object> data) {
        try {
            return serializeMap(data, 0);
        } catch (OutOfMemoryError e) {
            Logger.logException(e, "Cannot build response");
        }
        return "";
    }

    /**
     * Serializes the map as XML, JSON or key=value text, recursing into nested maps with depth +
     * 1. Only depth 0 writes the XML declaration and the "response" root element. Each level
     * indents by four spaces.
     */
    private final String serializeMap(Map<String, Object> data, int depth) {

        String key;
        Object value;
        StringBuilder xmlBuilder = new StringBuilder();
        String prefix="";
        String suffix="";
        boolean xml = isXml();
        boolean json = isJson();
        boolean text = isPlainText();
        // With no recognised format the reply is XML.
        if (!text && !json && !xml) {
            xml = true;
        }

        if (json) {
            // A map whose only entry is "_list" holding a List is written as a bare JSON array.
            if (data.size() == 1) {
                Map.Entry<String, Object> lone = data.entrySet().iterator().next();
                if (lone.getKey().equals("_list") && lone.getValue() instanceof List) {
                    return JsonFormatter.toJson((Collection)lone.getValue());
                }
            }
            return JsonFormatter.toJson(data);
        }

        if (xml) {
            prefix = prefix + "<";
            suffix = ">";
        }
        String rootName = "response";
        StringBuilder depthPadding = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            depthPadding.append("    ");
        }

        if (xml && depth == 0) {
            xmlBuilder.append("<?xml version=\"1.0\" encoding=\"").append(getCharset()).append("\"?>\r\n");
            xmlBuilder.append(prefix).append(rootName).append(suffix).append("\r\n");
        }

        if (data != null) {
            for (Iterator<String> iterator = data.keySet().iterator(); iterator.hasNext(); ) {
                key = iterator.next();
                value = data.get(key);

                // Transform value to string
                if (value instanceof Number) {
                    value = String.valueOf(value);
                } else if (value instanceof Boolean) {
                    value = String.valueOf(value);
                }

                if (value instanceof Date) {
                    value = Long.toString(((Date) value).getTime());
                }
                if (value instanceof byte[]) {
                    value = new String(Base64Codec.encode((byte[]) value, false), StandardCharsets.UTF_8);
                }

                // In XML a nested map is wrapped in an element named after its key. In text its
                // pairs are appended directly.
                if (value instanceof Map) {
                    String objectXml = serializeMap((Map<String,Object>) value, depth + 1);
                    if ( xml ){
                        xmlBuilder.append(depthPadding).append(prefix).append(key).append(suffix).append("\r\n").append(depthPadding);
                        xmlBuilder.append(objectXml);
                        xmlBuilder.append("\r\n").append(depthPadding).append(prefix).append("/").append(key).append(suffix).append("\r\n");
                    } else {
                        xmlBuilder.append(objectXml);
                    }
                } else if (value instanceof List) {
                    List list = (List) value;
                    Object entry;
                    for (Iterator<Object> itList = list.iterator(); itList.hasNext(); ) {
                        entry = itList.next();
                        if (entry instanceof HashMap) {
                            String objectXml = serializeMap((Map<String,Object>) entry, depth + 1);
                            if ( xml ) {
                                xmlBuilder.append("\r\n").append(depthPadding).append(objectXml).append("\r\n");
                            } else {
                                xmlBuilder.append(objectXml);
                            }
                        } else {
                            if (entry instanceof String) {
                                if (xml) {
                                    xmlBuilder.append(depthPadding).append(prefix).append(key).append(suffix).append(StringUtils.escapeHtml((String) entry)).append(prefix).append("/").append(key).append(suffix).append("\r\n");
                                } else if (text) {
                                    xmlBuilder.append(key).append("=").append((String) entry);
                                }
                            }
                        }
                        // In text, list items are joined by '&'.
                        if (itList.hasNext() && text) {
                            xmlBuilder.append("&");
                        }
                    }
                } else if (value == null || value instanceof String) {
                    String stringValue = value != null ? (String) value : "";
                    if (xml) {
                        xmlBuilder.append(depthPadding).append(prefix).append(key).append(suffix).append(StringUtils.escapeHtml(stringValue)).append(prefix).append("/").append(key).append(suffix).append("\r\n");
                    } else if (text) {
                        xmlBuilder.append(key).append("=").append(stringValue);
                    }
                }

                // In text, entries are joined by '&'. For example {a=1} gives "a=1", and a second
                // entry adds "&b=x", in the map's iteration order.
                if (iterator.hasNext() && text) {
                    xmlBuilder.append("&");
                }
            }
        }
        if (xml && depth == 0) {
            xmlBuilder.append(prefix).append("/").append(rootName).append(suffix);
        }

        return xmlBuilder.toString();
    }

    public boolean hasParameter(String key) {
        // When the body is JSON, only its keys count and query or form parameters are ignored.
        // hasAllParameters, hasAnyParameter and getParameter follow the same rule.
        HttpRequest3 request = getRequest();
        JsonObject jsonData = request.getJsonBody();
        if (jsonData != null) {
            return jsonData.hasKey(key);
        } else {
            return request.hasRequestParameter(key);
        }
    }

    /**
     * Returns true for no keys and false at the first missing key.
     */
    public boolean hasAllParameters(String... keys) {
        HttpRequest3 request = getRequest();
        JsonObject jsonData = request.getJsonBody();
        if (jsonData != null) {
            for (String key : keys) {
                if(!jsonData.hasKey(key)) {
                    return false;
                }
            }
            return true;
        } else {
            for (String key : keys) {
                if(!request.hasRequestParameter(key)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Throws a {@link ErrorCodeException} if any of the keys is missing in the request data.
     * Returns normally if all keys are present or no key is given.
     * @param keys the keys to check
     */
    public void requireParameters(String... keys) throws ErrorCodeException {
        if(keys == null || keys.length < 1) {
            return;
        }

        // Keys are checked with hasParameter, so a key that is present but blank counts as
        // provided.
        final String[] missingKeys = Arrays.stream(keys)
                .filter(key -> !hasParameter(key))
                .toArray(String[]::new);

        if(missingKeys != null && missingKeys.length >= 1) {
            throw new ErrorCodeException("The following request values are required but were not provided: " + Arrays.toString(missingKeys));
        }
    }

    /**
     * Returns false for no keys and true at the first present key.
     */
    public boolean hasAnyParameter(String... keys) {
        HttpRequest3 request = getRequest();
        JsonObject jsonData = request.getJsonBody();
        if (jsonData != null) {
            for (String key : keys) {
                if(jsonData.hasKey(key)) {
                    return true;
                }
            }
        } else {
            for (String key : keys) {
                if(request.hasRequestParameter(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Nullable
    public String getParameter(String... keys) {
        HttpRequest3 request = getRequest();
        JsonObject jsonData = request.getJsonBody();

        for (String key : keys) {
            String value;
            if (jsonData != null) {
                value = StringUtils.trimToNull(jsonData.getString(key));
            } else {
                value = StringUtils.trimToNull(request.getRequestParameter(key));
            }
            if("null".equals(value)) {
                value = null;
            }
            if(value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Finds the value for one of the given keys from the request data.
     * Returns normally if a key has a non-null value.
     *
     * @param keys at least one non-null key
     * @throws NullPointerException if the value from the request data is null for all given keys.
     */
    @NotNull
    public String getRequiredParameter(String... keys) {
        final String value = getParameter(keys);
        if(value == null) {
            throw new NullPointerException("Value from request data is null for keys " + Arrays.toString(keys) + ".");
        }
        return value;
    }

    /**
     * A JSON array under the key becomes the result. When getArray throws because the value is not
     * an array, a plain string value is returned as one element. If the JSON step yields nothing,
     * the request parameter is tried.
     */
    protected String[] getParameterValues(String key) {
        HttpRequest3 request = getRequest();
        JsonObject jsonData = request.getJsonBody();
        if (jsonData != null) {
            try {
                JsonArray array = jsonData.getArray(key);
                if (array != null) {
                    List<String> values = array.toStringList();
                    String[] stringValues = new String[values.size()];
                    for (int i = 0; i < values.size(); i++) {
                        stringValues[i] = values.get(i);
                    }
                    return stringValues;
                }
            } catch (AuthException2 ae2) {
                String simpleValue = jsonData.getString(key);
                if (simpleValue != null) {
                    return new String[] { simpleValue };
                }
            }
        }
        if (request.hasRequestParameter(key)) {
            Object object = request.getRequestParameterObject(key);
            if (object instanceof String) {
                try {
                    // A string parameter is parsed as JSON. An "array" key gives its elements,
                    // which must be strings to fit the String array, and otherwise the single
                    // value is returned. Unparsable text throws IllegalArgumentException, and a
                    // non-string parameter gives null.
                    JsonObject array = JsonParser.parse((String) object);
                    if (array.hasKey("array")) {
                        return array.getArray("array").toObjectList().toArray(new String[0]);
                    } else {
                        return Collections.singletonList(array.getValue()).toArray(new String[0]);
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("The string is not parsable as JSON data.", e);
                }
            }
        }
        return null;
    }

    /**
     * URL-decodes the redirect parameter, removes "../" sequences, and then removes quotes, angle
     * brackets and braces. For example "..%2Fhome%3Cx%3E" becomes "../home<x>", then "home<x>",
     * then "homex". Any decoding or replace failure yields null.
     */
    public String getRedirectTarget() {
        String redirect = getParameter("redirect");
        if (redirect == null || redirect.isEmpty()) return null;

        String decodeValue;
        try {
            decodeValue = StringUtils.urlDecode(redirect);
        } catch(Exception e) {
            Logger.logException(e, "Could not decode redirect parameter");
            return null;
        }

        if(decodeValue == null || decodeValue.isEmpty()) return null;

        String value;
        try {
            value = decodeValue.replaceAll("\\.\\.\\/", "");
        } catch(Exception e) {
            Logger.logException(e, "Error occured during path traversal collapsing for redirect parameter");
            return null;
        }

        return value.replaceAll("[\"'<>{}]", "");
    }

    protected String buildRedirectUrl(SecSignID secSignId, boolean callback, AppContext context, Connection connection) throws SQLException, StatusException {

        // Uses this request's current session.
        AbstractServerSession abstractServerSession = this.serverSession;

        return buildRedirectUrlForSession(secSignId, callback, abstractServerSession, context, connection);
    }

    /**
     * Starts from resolveRedirectPath. An OIDC session with callback replaces that path with the
     * OAuth code redirect, after taking the SecSign ID's user name as its login name. A redirect
     * parameter overrides both, prefixed with the org's base URL and a leading slash. For example
     * "portal" becomes base + "/portal".
     */
    protected String buildRedirectUrlForSession(SecSignID secSignId, boolean callback, AbstractServerSession abstractServerSession, AppContext context, Connection connection) throws SQLException, StatusException {
        String generatedRedirectUrl = resolveRedirectPath(secSignId != null ? secSignId.getUserIdId() : null, abstractServerSession, context, connection);

        OidcSession oidcSession = null;
        if(callback && abstractServerSession instanceof OidcSession) {
            oidcSession = (OidcSession) abstractServerSession;
            if(secSignId != null) {
                Logger.logVerbose("Setting the SecSign ID of the prepared OIDC session for local password login to " + secSignId.getUserName());
                oidcSession.setLoginName(secSignId.getUserName());
            }
            try {
                generatedRedirectUrl = buildOAuthRedirect(oidcSession, connection);
            } catch(OAuthException e) {
                throw new StatusException("Could not return the OAuth token to the browser: " + e.getMessage(), e);
            }
        }

        String queryParameter = getRedirectTarget();
        if(queryParameter != null) {
            // The base URL comes from the SecSign ID's org, or from the effective org when there
            // is no ID.
            final String baseUrl = OrgConfigDao.getBaseUrl(secSignId != null ? secSignId.getOrgId() : getEffectiveOrgId());
            if (!queryParameter.startsWith("/")) {
                queryParameter = "/" + queryParameter;
            }
            return baseUrl + queryParameter;
        }

        return generatedRedirectUrl;
    }

    private final String resolveRedirectPath(Long userId, AbstractServerSession abstractServerSession, AppContext context, Connection connection) throws SQLException, StatusException {
        // Precedence runs from lowest to highest: "/" by default, then the identity provider's or
        // LDAP directory's URL after login, then the user's group attribute, and finally the
        // redirect parameter. Empty values never replace an earlier choice.
        String redirectURl = "/"; // default redirect path

        if(abstractServerSession instanceof ExternLoginRequest) {
            OidcIdentityProv identityProvider = ((ExternLoginRequest) abstractServerSession).getIdentityProvider();

            if(identityProvider != null && StringUtils.isNotEmpty(identityProvider.getUrlAfterLogin())) {
                redirectURl = identityProvider.getUrlAfterLogin();
            }
        } else if (abstractServerSession != null && abstractServerSession.getLdapDirId() != null) {
            ExtLdapDir ldapDir = abstractServerSession.getLdapDir();
            if(ldapDir != null && StringUtils.isNotEmpty(ldapDir.getUrlAfterLogin())) {
                redirectURl = ldapDir.getUrlAfterLogin();
            }
        }

        if(userId != null) {
            UserGroupAttributeDao userGroupAttributeDao = new UserGroupAttributeDao(context, getAuthContext());
            List<UserGroupAttribute> userGroupAttributes = userGroupAttributeDao.findByUserAndName(userId, "UrlAfterLogin", connection);
            // The group attribute is used only when exactly one group of the user sets it. With
            // several, none is used and the earlier choice stays.
            if (!userGroupAttributes.isEmpty()) {
                if (userGroupAttributes.size() == 1) {
                    String value = userGroupAttributes.get(0).getAttributeValue();
                    if(StringUtils.isNotEmpty(value)){
                        redirectURl =  value;
                    }
                } else {
                    Logger.logVerbose("The user is member of multiple usergroups which have set the user group attribute 'UrlAfterLogin'.");
                }
            }
        }

        Long orgId = abstractServerSession != null ? abstractServerSession.getOrgId() : getOriginId();
        if ("/rest/signatureportal/v1/ui/Dashboard".equals(redirectURl)) {
            try {
                // The role dashboard applies only when the org's workflow config holds exactly
                // true. A null flag keeps the plain dashboard. A failed config read is logged and
                // also keeps it.
                if(SoapRequestUtils.isExactlyTrue(SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConfig(orgId).isRoleDashboardEnabled())) {
                    redirectURl = "/rest/signatureportal/v1/ui/Dashboard/Signer";
                }
            } catch (ErrorCodeException e) {
                Logger.logException(e);
            }
        }

        String queryParameter = getRedirectTarget();
        if(queryParameter != null) {
            final String baseUrl = OrgConfigDao.getBaseUrl(orgId);
            if (!queryParameter.startsWith("/")) {
                queryParameter = "/" + queryParameter;
            }
            return baseUrl + queryParameter;
        }
        return redirectURl;

    }

    protected void sendBuilder(StringBuilder builder) {
        sendBuilderWithStatus(200, builder);
    }

    protected void sendBuilderWithStatus(int statusCode, StringBuilder builder) {
        // A null builder sends an empty body. Text is encoded in the handler's charset.
        byte[] content = builder == null ? new byte[0] : builder.toString().getBytes(getCharset());
        sendBytes(statusCode, content);
    }

    protected void sendText(String text) {
        sendTextWithStatus(200, text);
    }

    /**
     * Sends a text reply with the given status. An error status, or a reply that asks for HTTP basic
     * authentication, is sent as error response; the cause is logged.
     *
     * @param statusCode the HTTP status
     * @param text the text to send
     * @param setAuthHeader true to ask the client for HTTP basic authentication
     * @param cause (can be null) the exception that led to this reply
     * @param connection (can be null) the database connection of the request
     */
    protected void sendText(int statusCode, String text, boolean setAuthHeader, Throwable cause, Connection connection) {
        // The cause is only logged and the connection is not used. A basic auth challenge or a
        // status of 400 or more goes out as an error response; anything else as a plain reply.
        if (cause != null) {
            Logger.logException(cause, "Sending status " + statusCode + " to client " + getClientAddress());
        }
        if (setAuthHeader || statusCode >= 400) {
            sendErrorResponse(statusCode, text, setAuthHeader ? "Basic realm=SecPKI" : null);
        } else {
            sendTextWithStatus(statusCode, text);
        }
    }

    protected void sendTextWithStatus(int statusCode, String text) {
        // A null text sends an empty body.
        byte[] content = text == null ? new byte[0] : text.getBytes(getCharset());
        sendBytes(statusCode, content);
    }

    /**
     * Picks the content type in a fixed order: XML, JSON, plain text, SAML metadata path, gzipped
     * mobile, serialized object, SOAP, and otherwise HTML. Replies sent this way are never marked
     * cacheable.
     */
    protected void sendBytes(int statusCode, byte[] content) {
        boolean clientSessionAlive = false;
        boolean cacheable = false;
        boolean xml = isXml();
        boolean json = isJson();
        boolean plain = isPlainText();
        boolean metadata = requestPath.isSamlMetadata();
        boolean gzipped = isGzipped();
        boolean serialized = isSerialized();
        boolean soap = isSoap();

        HttpResponse response = new HttpResponse(content, null, null);
        if (xml) {
            response.setContentType(MimeTypes.xmlMimeType(getRequest().getFileName()));
        } else if (json) {
            response.setContentType("application/json");
        } else if (plain) {
            response.setContentType("text/plain");
        } else if (metadata) {
            response.setContentType("application/samlmetadata+xml");
        } else if (gzipped) {
            response.setContentType("application/gzip;secsignmobile=v1");
        } else if (serialized) {
            response.setContentType("application/java-serialized-object");
        } else if (soap) {
            response.setContentType("application/soap+xml");
        } else { // default for else case
            response.setContentType("text/html");
        }

        sendContent(statusCode, response, cacheable, clientSessionAlive);
    }

    @Override
    @NotNull
    protected List<Cookie> getCookies() {
        // The list from the superclass must be mutable because cookies are added to it. Session
        // cookies are added first, then the queued response cookies, then the user cookie.
        final List<Cookie> cookies = super.getCookies();
        cookies.addAll(getSessionHeaders());
        cookies.addAll(responseHeaders.values());

        final Cookie accountCookie = getUserCookie();
        if (accountCookie != null && !cookies.contains(AuthSession.ADMIN_USER)) {
            cookies.add(accountCookie);
        }
        return cookies;
    }

    @Override
    protected List<CspDirective> getCspPolicies() {
        // On SAML login requests the postURL and url parameters become allowed form targets. A
        // session with a user adds two fixed hosts. findActiveSession runs with verification here,
        // so building the policy also refreshes the session and sets the connection's user.
        CspBuilder csp = buildContentSecurityPolicy();
        if (requestPath.isSamlLoginRequest()) {
            String postUrl = getParameter("postURL");
            if (postUrl != null) {
                csp.addSource("form-action", postUrl);
            }
            String url = getParameter("url");
            if (url != null) {
                csp.addSource("form-action", url);
            }
        }
        final AbstractServerSession session = findActiveSession();
        if (session != null && session.hasUser()) {
            csp.addSources("form-action","cloud-ref.sign-me.de","cloud.sign-me.de");
        }
        return csp.getDirectives();
    }

    /**
     * Uses the external id of the active default-cookie session. Without one it echoes the
     * existing secsign-server-usr cookie, and it returns null when both are empty.
     */
    private final Cookie getUserCookie() {
        String userName = "";
        String accountCookie = "secsign-server-usr";
        AbstractServerSession session = loadActiveSession(getBearerToken("secsign-server-session-id"), false);
        if (session != null) {
            userName = session.getExternalId();
        }
        if (StringUtils.isNullOrEmpty(userName)) {
            userName = getRequest().getCookieValue(accountCookie);
        }
        if (StringUtils.isNotEmpty(userName)) {
            return new Cookie(accountCookie, userName);
        }
        return null;
    }

    public ServerConnection getAuthContext() {
        return getConnection();
    }

    /**
     * The name the client program of the request gives itself (its user agent), or null.
     */
    protected String getClientName() {
        return null == getRequest() ? null : getRequest().getUserAgent();
    }

    protected Long getSessionOrgId() {
        // The resolved session's org wins. Otherwise the connection's session org is used, which
        // may be null.
        if (serverSession != null) {
            return serverSession.getOrgId();
        } else {
            return getConnection().getSessionOrgId();
        }
    }
    /**
     * @return The parsed HTTP request, as {@link #getRequest()}.
     */
    protected HttpRequest3 getRequestContext() {
        return getRequest();
    }

    /**
     * @return The parsed HTTP request, which holds the uploaded files.
     */
    protected HttpRequest3 getFileStore() {
        return getRequest();
    }

    /**
     * @return The parsed HTTP request, as {@link #getRequest()}.
     */
    protected HttpRequest3 getHttpRequest() {
        return getRequest();
    }

    /**
     * @return The connection serving this request, as {@link #getConnection()}.
     */
    protected ServerConnection getServerConnection() {
        return getConnection();
    }

    /**
     * Reads the lang parameter and normalizes it as normalizeLanguage does.
     */
    protected String getLanguageParam() {
        return normalizeLanguage(getParameter("lang"));
    }

    protected String normalizeLanguage(String language) {
        // Passes the trimmed value, or null when blank, together with the current request language
        // to StringUtils.localize.
        return StringUtils.localize(StringUtils.trimToNull(language), getLanguage());
    }

    /**
     * Serves a cached count only when it is above zero, so a stored 0 forces a new count on the
     * next call. A failed count is logged, queued as a message, stored and returned as 0.
     */
    protected long countCertificateUsers(Connection connection) {
        Optional<Long> cachedCount = statisticsCache.find("numberOfCertificateUserInSystem");
        if(cachedCount.isPresent()) {
            Long value = cachedCount.get();
            if(value != null && value > 0) { // 0 users not allowed to cache
                return value.longValue();
            }
        }

        long usrCount = 0;
        UserCertificateManager ucm = new UserCertificateManager(AppContext.getInstance(), getAuthContext());
        try {
            UserCertificate findCert = new UserCertificate();
            usrCount = ucm.countRows(findCert, connection);
        } catch (Exception cep) {
            Logger.logException(cep);
            addMessage(cep.getMessage());
        }

        statisticsCache.put("numberOfCertificateUserInSystem", usrCount);
        return usrCount;
    }

    /**
     * Uses the same caching rule as countCertificateUsers: a stored 0 is recounted, and a failure
     * is stored and returned as 0.
     */
    protected long countSecSignIds(Connection connection) {
        Optional<Long> cachedCount = statisticsCache.find("numberOfSecSignIDsInSystem");
        if(cachedCount.isPresent()) {
            Long value = cachedCount.get();
            if(value != null && value > 0) { // 0 users not allowed to cache
                return value.longValue();
            }
        }

        long count = 0;
        SecSignIdBL secSignIdService = new SecSignIdBL(AppContext.getInstance(), getAuthContext());
        try {
            SecSignID find = new SecSignID();
            count = secSignIdService.countRows(find, connection);
        }  catch (Exception cep) {
            Logger.logException(cep);
            addMessage(cep.getMessage());
        }

        statisticsCache.put("numberOfSecSignIDsInSystem", count);
        return count;
    }

    protected long countActiveSecSignIds(Connection connection) throws ErrorCodeException {
        // The key carries the session org, for example "numberOfActiveSecSignIDsInSystem5" for org
        // 5. Cached values count only above 2, so counts of 0 to 2 are queried again on every
        // call.
        Optional<Long> cachedCount = statisticsCache.find("numberOfActiveSecSignIDsInSystem" + getSessionOrgId());
        if(cachedCount.isPresent()) {
            Long value = cachedCount.get();
            if(value != null && value > 2) {
                return value.longValue();
            }
        }

        SecSignIdUseService secSignIdUseService = new SecSignIdUseService(AppContext.getInstance(), getAuthContext());
        long countOfActiveUsers;
        try {
            final AllSecSignIDUse useSample = new AllSecSignIDUse();
            // Counts uses of the session org whose user status type is 1.
            useSample.setUserStatusTypeId(1L);
            useSample.setOrgId(getSessionOrgId());
            countOfActiveUsers = secSignIdUseService.countRows(useSample, connection);
        } catch (Exception e) {
            Logger.logException(e, "Cannot check number of SecSignID user in system");
            // Unlike the other counters, a failure here throws a 500 ErrorCodeException instead of
            // returning 0.
            throw new ErrorCodeException("Cannot check number of active SecSignID user in system: " + e.getMessage(), 500, e);
        }

        statisticsCache.put("numberOfActiveSecSignIDsInSystem" + getSessionOrgId(), countOfActiveUsers);
        return countOfActiveUsers;
    }

    private final boolean isStaticResourcePath() {
        String path = getPath().getPath();
        // Matches by suffix only, so "/a/impressum.html" and "/a/x_impressum.html" both count as
        // static, while "/a/page.html" does not.
        if (   path.endsWith(".js")
                || path.endsWith(".css")
                || path.endsWith("privacy_policy.html")
                || path.endsWith("datenschutz.html")
                || path.endsWith("terms_and_conditions.html")
                || path.endsWith("impressum.html")
                || path.endsWith("PrivacyPolicy.html")
                || path.endsWith("Imprint.html")
        ) {
            return true;
        }
        return false;
    }

    public void addHeader(Cookie cookie) {
        // Null cookies are ignored, and a cookie replaces an earlier one with the same name.
        if(cookie != null) {
            responseHeaders.put(cookie.getName(), cookie);
        }
    }

    /**
     * Releases the session of a finished request: the response carries the session's cookie, which for an
     * ended session tells the client to drop it. Without a session nothing is sent.
     */
    protected void releaseSession(AbstractServerSession session, Connection connection) {
        // The connection is not used.
        if (session != null) {
            addHeader(session.createCookie());
        }
    }

    public boolean hasMessages() {
        return !getMessageQueue().isEmpty();
    }

    /**
     * The queue key is the session id when this.serverSession is set, and "remote address - user
     * agent" otherwise. Messages added before the session is resolved therefore land in a
     * different queue from those added after. Clients sharing an address and user agent share a
     * queue.
     */
    private final Queue<String> getMessageQueue() {
        AbstractServerSession activeSession = getServerSession();

        // no active session
        String clientIdent;
        if (activeSession == null){
            String remAdr = getRemoteAddress() != null ? getRemoteAddress().toString() : "(Clientaddress: null)";
            clientIdent = remAdr + " - " + getRequest().getUserAgent();
        } else {
            clientIdent = activeSession.getSessionId();
        }

        return sessionMessages.computeIfAbsent(clientIdent,k->new ConcurrentLinkedQueue<>());
    }

    public Iterator<String> getMessageIterator() {
        return getMessageQueue().iterator();
    }

    public void addMessage(String message) {
        if(message != null) {
            getMessageQueue().add(message);
        }
    }

    /**
     * Adds to another session's queue, for a later request of that session. A null session is
     * ignored, but the message must be non-null because the queue rejects null.
     */
    protected static void queueMessage(AbstractServerSession session, String message) {
        if(session == null) {
            return;
        }
        sessionMessages.computeIfAbsent(session.getSessionId(), k -> new ConcurrentLinkedQueue<>())
                .add(message);
    }

    /**
     * Removes and returns the oldest message, or null when the queue is empty.
     */
    public String pollMessage() {
        return getMessageQueue().poll();
    }

    /**
     * Returns the oldest message without removing it, or null.
     */
    public String peekMessage() {
        return getMessageQueue().peek();
    }

    public void clearMessages() {
        getMessageQueue().clear();
    }

    public static void clearStatisticsCache() {
        // Drops every cached count, so the next call of each counter queries the database again.
        statisticsCache.clear();
    }


    /**
     * Gets the organization of this request, as {@link #getEffectiveOrgId()}: the one of the
     * logged in user, else the one of the host name the request was sent to.
     *
     * @return The organization ID.
     */
    protected Long getOrgId() {
        return getEffectiveOrgId();
    }

    /**
     * Returns the orgId from session if possible.
     * Else fallback to orgId derivated from hostname.
     */
    @NotNull
    public Long getEffectiveOrgId() {
        final Long sessionOrgId = getSessionOrgId();
        if(sessionOrgId != null) {
            return sessionOrgId;
        } else {
            return getOriginId();
        }
    }

    /**
     * Checks the BasicAuth credentials of the request and returns the associated UserID.
     *
     * @param noBadRequest true if a failed authentication should throw an exception
     * @return The authenticated UserID, or {@code null} if the request has no BasicAuth header or the authentication did not yield a user.
     */
    protected UserId getUserIdFromRequest(boolean noBadRequest) throws StatusException {
        final HttpRequest3 request = getRequest();
        // Without a basic auth header it returns null, so callers can go on to other credentials.
        if (!request.hasBasicAuth()) {
            return null;
        }
        return authenticateBasic(request.getHttpUser(), request.getHttpPassword(), noBadRequest);
    }

    protected UserId getUserIdFromBearer() throws StatusException {
        // Reads the bearer token only from the Authorization header, not from cookies. A token
        // that is not a known access token yields null.
        String token = getRequest().getBearerToken();
        if (null == token) {
            return null;
        }
        OAuthSession oauthSession;
        try {
            oauthSession = OAuthSessionManager.getInstance().findByAccessToken(token);
        } catch(OAuthException e) {
            Logger.logException(e);
            Logger.logInfo("The received bearer token is no valid OAuth access token.");
            return null;
        }
        // The OAuth session id is used as the SecSign ID name and resolved in the host's org. A
        // failed lookup throws StatusException.
        String secSignId = oauthSession.getSessionId();
        Logger.logInfo("The received OAuth bearer token belongs to the SecSign ID '" + secSignId + "'.");
        AppContext context = AppContext.getInstance();
        Connection connection = null;
        UserId ret;
        try {
            connection = context.openConnection();
            SecSignIdBL secSignIdService = BusinessLogicRegistry.getInstance(SecSignIdBL.class);
            long userIdId = secSignIdService.getUserIdIdByUsername(secSignId, originId, connection);
            UserIdService2 userIdService = BusinessLogicRegistry.getInstance(UserIdService2.class);
            ret = userIdService.getUserId(userIdId, connection);
        } catch(Exception e) {
            Logger.logException(e);
            throw new StatusException("Could not retrieve the UserID of the SecSign ID '" + secSignId + "' which owns the received OAuth bearer token.", e);
        } finally {
            context.closeConnection(connection);
        }
        return ret;
    }

    /**
     * Authenticates the given HTTP basic auth credentials and returns the associated UserID.
     *
     * @param noBadRequest true if a failed authentication should throw an exception
     * @return The authenticated UserID, or {@code null} if the user is null or the credentials do not authenticate a user.
     */
    protected UserId authenticateBasic(String httpUser, String httpPassword, boolean noBadRequest) throws StatusException {
        if(httpUser == null) {
            return null;
        }
        Logger.logVerbose("Checking HTTP basic authentication of " + httpUser);
        AppContext context = AppContext.getInstance();
        Connection connection = null;
        UserId ret = null;
        // Splits at the first '@': "alice@acme" gives user "alice" and org "acme", and "a@b@c"
        // gives "a" and "b@c". Without '@' the org name stays null and the org of the host name is
        // used.
        int index = httpUser.indexOf('@');
        String username;
        String orgname = null;
        if (index < 0) {
            Logger.logVerbose("HTTP user name '" + httpUser + "' does not contain an '@'. Hence, no org short name is contained. Will use the org derived from the hostname for user authentication.");
            username = httpUser;
        } else {
            username = httpUser.substring(0, index);
            orgname = httpUser.substring(index + 1);
        }

        // A cached result for the same user, password and org name returns before any database
        // work.
        CachedUser cached = AuthenticationCache.getAuthentication(username, httpPassword, orgname);
        if (cached != null) {
            Logger.logVerbose("Found HTTP basic authentication userID in cache: " + cached.getId() + " for " + httpUser);
            return cached.getUserId();
        }

        try {
            connection = context.openConnection();
            PinAccountManager webConnection = new PinAccountManager(context, getConnection());
            PinTanFlagsResponse pinTanFlagsResponse = webConnection.authenticatePinForOrg(connection, username, httpPassword, orgname, getOriginId(), 1);
            // Committed right after the PIN check. The user id and PIN reads below reuse the same
            // connection.
            context.commitConnection(connection);
            if (pinTanFlagsResponse != null) {
                // With noBadRequest a non-zero status throws. Without it, the code continues and
                // relies on the flag alone.
                if (noBadRequest && pinTanFlagsResponse.getStatusCode() != 0) {
                    throw new StatusException("Validation of the received HTTP basic authentication failed: " + pinTanFlagsResponse.getStatusMsg() + " (Status code: " + pinTanFlagsResponse.getStatusCode() + ")");
                }
                if (pinTanFlagsResponse.getFlag()) {
                    // The user id is loaded with the value of getTimestamp. For user id type 4 the
                    // PIN of the user's org is attached. Only a success is cached.
                    ret = BusinessLogicRegistry.getInstance(UserIdService2.class).getUserId(pinTanFlagsResponse.getTimestamp(), connection);
                    if (ret.getUserIdTypeId().intValue() == 4) { // load the associated pin for this user type
                        ret.setPin(BusinessLogicRegistry.getInstance(PinAccountManager.class)
                                .findPinByUserIdAndOrg(ret.getId(), ret.getOrgId(), connection));
                    }
                    AuthenticationCache.putAuthentication(username, httpPassword, orgname, ret);
                }
            }
            Logger.logVerbose("Authenticated userID by HTTP basic authentication: " + ret + " for " + httpUser);
        }  catch(Exception e) {
            Logger.logException(e);
            // With noBadRequest every failure, including the status exception above, is re-thrown
            // as a StatusException. Without it the method returns null.
            if (noBadRequest) {
                throw new StatusException("Validation of the received HTTP basic authentication failed: " + e.getMessage(), e);
            }
            return null;
        } finally {
            context.closeConnection(connection);
        }
        return ret;
    }

    protected void runAsync(@NotNull Runnable runnable) {
        try {
            // If the executor cannot be obtained, the error is logged and the runnable never runs.
            SecPkiSessionRegistry.getInstance().getTaskExecutor().execute(runnable);
        } catch(ErrorCodeException e) {
            Logger.logException(e);
        }
    }

    /**
     * Does nothing, so a running request cannot be stopped through this method.
     */
    public void cancel() {}

    public float getProgress() {
        // Always reports no progress.
        return 0.0F;
    }

    public long getProcessedCount() {
        // Always 0, so against a total of 100 the request never looks advanced.
        return 0L;
    }

    public long getTotalCount() {
        return 100L;
    }

    public String getRequestedPath() {
        // The path of this request, which also serves as its task name.
        return requestPath.getPath();
    }

    /**
     * @return The number of items this request has processed, as {@link #getProcessedCount()}.
     */
    public long getCurNumProcessed() {
        return getProcessedCount();
    }

    /**
     * @return The number of items this request processes in all, as {@link #getTotalCount()}.
     */
    public long getMaxNumProcessed() {
        return getTotalCount();
    }

    /**
     * @return A description of the item this request is processing, null if it tells none.
     */
    public String getCurItemProcessed() {
        return null;
    }

    /**
     * @return The result of this request, null while it has none.
     */
    public Map<String, Object> getResult() {
        return null;
    }

    /**
     * @return The name of this request as a running task: its path.
     */
    public String getName() {
        return getRequestedPath();
    }

    /**
     * @return The title of this request as a running task: its class name.
     */
    public String getTitle() {
        // The simple class name, which also serves as the task type.
        return getClass().getSimpleName();
    }

    /**
     * @return The type of this running task, as {@link #getTitle()}.
     */
    public String getTaskType() {
        return getTitle();
    }

    /**
     * @return The name of this running task, as {@link #getName()}.
     */
    public String getTaskName() {
        return getName();
    }

}
