package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;

/**
 * This class holds the methods handling REST requests for server
 * auth and registration sessions configured in the Admin App. 
 *
 */
public class ServerSessionResource extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        // Only GET is accepted; PUT and POST are rejected explicitly as well.
        return METHODS_GET;
    }

    @Override
    protected void executeGet(AppContext appCtx, Connection conn) throws SQLException,
            StatusException, ErrorCodeException {
        // Must stay in step with getTemplateBuilder, which repeats this routing to choose the
        // renderer.
        if(isRedirectEnabled()) {
            // Up to three path parameters are allowed. With redirect enabled, parameter 0 is
            // either "AuthSession" (case-sensitive) or a server session id.
            if(getParamCount() > 3) {
                throw wrongParameterCountError();
            }
            if(getParam(0).equals("AuthSession")) {
                if(getParamCount() == 3) {
                    // The user form is AuthSession/SecSignId/<name>, and only the middle segment
                    // is matched case-insensitively.
                    if(getParam(1).equalsIgnoreCase("SecSignId")) {
                        SecSignID ssi = findSecSignId(getParam(2), true, appCtx, conn);
                        resultMap = listSessionsForSecSignId(ssi, appCtx, conn);
                    } else {
                        throw invalidParameterError();
                    }
                } else if(getParamCount() == 2) {
                    // A non-numeric auth session id makes Long.parseLong throw
                    // NumberFormatException, which is not turned into an ErrorCodeException here.
                    resultMap = getAuthSessionDetails(Long.parseLong(getParam(1)), appCtx, conn);
                } else {
                    resultMap = listAuthSessions(appCtx, conn);
                }
            } else {
                resultMap = getSessionDetails(getParam(0), appCtx, conn);
            }
        } else {
            resultMap = listAllSessions(appCtx, conn);
        }
    }

    @Override
    protected void executePut(AppContext appCtx, Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePost(AppContext appCtx, Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }
    
    /**
     * Returns a map of all sessions.<br>
     * See {@link #serverSessionToMap(AbstractServerSession, CountryWhoIsIpBl, CountryBl, AppContext, Connection)} 
     * for keys and values used in the resulting map.
     * @see RestRequestHandler#resultMap 
     * @param appCtx current application context
     * @param conn current database connection
     * @return map to be rendered
     * @throws ErrorCodeException if an error occurred
     * @throws SQLException on database error
     * @throws StatusException on database error
     */
    private final Map<String,Object> listAllSessions(AppContext appCtx, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.ServerSession.getServerSessionList", (ProviderSupplier) appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get list of server sessions.", 403);
        }
        Map<String,Object> result = new HashMap<>();
        CountryWhoIsIpBl cwibl = new CountryWhoIsIpBl(appCtx, getHandlerContext());
        CountryBl cbl = new CountryBl(appCtx, getHandlerContext());
        // Only sessions of the current org are iterated, and they are keyed by session id.
        Iterator<?> sessions = getSessionIterator(getOrgId());
        while(sessions.hasNext()) {
            AbstractServerSession ss = (AbstractServerSession) sessions.next();
            // Any failure inside serverSessionToMap, for example an OIDC session without a client,
            // aborts the whole list.
            result.put(ss.getSessionId(), serverSessionToMap(ss, cwibl, cbl, appCtx, conn));
        }
        return result;
    }
    
    /**
     * Returns a map of all auth session datasets.<br>
     * See {@link #addAuthSessionFieldsDetailed(SecSignID, AuthSession2, boolean)} 
     * for keys and values used in the resulting map.
     * @see RestRequestHandler#resultMap 
     * @param appCtx current application context
     * @param conn current database connection
     * @return map to be rendered
     * @throws ErrorCodeException if an error occurred
     */
    private final Map<String,Object> listAuthSessions(AppContext appCtx, Connection conn) throws ErrorCodeException {
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.ServerSession.getServerSessionList", (ProviderSupplier) appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get list of server sessions.", 403);
        }
        Map<String,Object> result = new HashMap<>();
        Iterator<?> sessions = getAuthSessionStore().listSessions(getOrgId());
        while(sessions.hasNext()) {
            AuthSession2 session = (AuthSession2) sessions.next();
            // Keyed by the auth session id as a string.
            result.put(String.valueOf(session.getId()),
                    addAuthSessionFieldsDetailed(null, session, true));
        }
        return result;
    }
    
    /**
     * Returns a map of auth session datasets for a specific user.<br>
     * See {@link #addAuthSessionFieldsDetailed(SecSignID, AuthSession2, boolean)} 
     * for keys and values used in the resulting map.
     * @see RestRequestHandler#resultMap 
     * @param appCtx current application context
     * @param ssi SecSignID of the requested user
     * @param conn current database connection
     * @return map to be rendered
     * @throws ErrorCodeException if an error occurred
     */
    private final Map<String,Object> listSessionsForSecSignId(SecSignID ssi, AppContext appCtx, Connection conn) throws ErrorCodeException {
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.ServerSession.getServerSessionList", (ProviderSupplier) appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get list of server sessions.", 403);
        }
        Map<String,Object> result = new HashMap<>();
        // All org sessions are loaded and filtered in memory, not queried per user.
        Iterator<?> sessions = getAuthSessionStore().listSessions(getOrgId());
        while(sessions.hasNext()) {
            AuthSession2 session = (AuthSession2) sessions.next();
            // User names are compared case-insensitively.
            if(session.getSecSignId().equalsIgnoreCase(ssi.getUserName())) {
                result.put(String.valueOf(session.getId()),
                        addAuthSessionFieldsDetailed(null, session, true));
            }
        }
        return result;
    }
    
    /**
     * Returns information about a server session.<br>
     * See {@link #serverSessionToMap(AbstractServerSession, CountryWhoIsIpBl, CountryBl, AppContext, Connection)} 
     * for keys and values used in the resulting map.<br>
     * @see RestRequestHandler#resultMap 
     * @param sessionid the session id of a server session
     * @param appCtx current application context
     * @param conn current database connection
     * @return map to be rendered
     * @throws ErrorCodeException if an error occurred
     * @throws SQLException on database error
     * @throws StatusException on database error
     */
    private final Map<String,Object> getSessionDetails(String sessionid, AppContext appCtx, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails", (ProviderSupplier) appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get details of a server sessions.", 403);
        }
        // Looked up within the current org only, so a session belonging to another org gives 404
        // as well.
        AbstractServerSession ss = findSession(sessionid, getOrgId());
        if(ss == null) {
            throw new ErrorCodeException("Server session with id '" + sessionid + "' not found.", 404);
        }
        CountryWhoIsIpBl cwibl = new CountryWhoIsIpBl(appCtx, getHandlerContext());
        CountryBl cbl = new CountryBl(appCtx, getHandlerContext());
        return serverSessionToMap(ss, cwibl, cbl, appCtx, conn);
    }
    
    /**
     * Returns information about an auth session and a corresponding server
     * session, if it exists.<br>
     * The function returns the values specified with 
     * {@link #addAuthSessionFieldsDetailed(SecSignID, AuthSession2, boolean)} and adds:<ul>
     * <li>serversessionid: the id of the server session corresponding to the auth session
     * or null in case the server session cannot be found</li>
     * <li>serversession: a detailed map with all information about the server session
     * corresponding to the auth session or null in case the server session cannot be found</li>
     * </ul>
     * @param authsessionid id of the auth session to find the server session and auth session for
     * @param appCtx current application context
     * @param conn current database connection
     * @return map to be rendered
     * @throws ErrorCodeException if an error occurred
     * @throws SQLException on database error
     * @throws StatusException on database error
     */
    private final Map<String,Object> getAuthSessionDetails(long authsessionid, AppContext appCtx, Connection conn) throws ErrorCodeException, SQLException, StatusException {
        if(!AccessChecker.isAllowed("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails", (ProviderSupplier) appCtx, conn)) {
            throw new ErrorCodeException("User '" + AccessChecker.getCurrentUserName() + "' is not allowed to get details of an authentication session.", 403);
        }
        // The server session is looked up before the store. If the store lookup fails, its auth
        // session is used as the fallback.
        AbstractServerSession serverSession = findServerSessionByAuthId(authsessionid, appCtx, conn);
        AuthSession2 authSession;
        try {
            authSession = getAuthSessionStore().getSession(authsessionid, getOrgId());
        } catch (CodedAuthException e) {
            // A 404 is returned only when both the store and the server sessions have nothing for
            // this id.
            if(serverSession == null) {
                throw new ErrorCodeException("Authentication session with id '" + authsessionid + "' not found.", 404, e);
            }
            authSession = serverSession.getAuthSession();
        }
        Map<String, Object> result = addAuthSessionFieldsDetailed(null, authSession, true);
        if(serverSession != null) {
            CountryWhoIsIpBl cwibl = new CountryWhoIsIpBl(appCtx, getHandlerContext());
            CountryBl cbl = new CountryBl(appCtx, getHandlerContext());
            result.put("serversessionid", serverSession.getSessionId());
            result.put("serversession", serverSessionToMap(serverSession, cwibl, cbl, appCtx, conn));
        } else {
            // Both keys are always present, set to null when there is no server session, so the
            // JSON and template shape stay fixed.
            result.put("serversessionid", null);
            result.put("serversession", null);
        }
        return result;
    }
    
    /**
     * Searches a serversession by the provided auth session id.<br>
     * N.b. this does not enable list access, but iterates over all server sessions
     * for the current organization.
     * @param authsessionid id of the authsession to find the corresponding 
     * serversession for
     * @param appCtx current application context
     * @return an instance of AbstractServerSession or null in case the corresponding
     * serversession could not be found
     * @throws ErrorCodeException if an error occurred
     */
    private final AbstractServerSession findServerSessionByAuthId(long authsessionid, AppContext appCtx, Connection conn) throws ErrorCodeException {
        Iterator<?> all = getSessionIterator(getOrgId());
        while(all.hasNext()) {
            AbstractServerSession candidate = (AbstractServerSession) all.next();
            // The first matching session wins. Every call walks all org sessions.
            if(candidate.getAuthSessionId() == authsessionid) {
                return candidate;
            }
        }
        return null;
    }
    
    /**
     * Builds a map of a server session. The following keys
     * will be used:<ul>
     * <li>id: session id</li>
     * <li>type: session type</li>
     * <li>typename: session type as text</li>
     * <li>username: the user of the session or the session key if there is no user</li>
     * <li>datecreated: creation time of the session as date</li>
     * <li>timecreated: creation time of the session</li>
     * <li>status: the session status</li>
     * <li>statusstr: the session status as text</li>
     * <li>lastrefreshtime: last time when the session was used and it's expirationTime was updated</li>
     * <li>lastrefreshdate: last time when the session was used and it's expirationTime was updated as date</li>
     * <li>timeexpiration: expirationTime of the session</li>
     * <li>dateexpiration: expirationTime of the session as date</li>
     * <li>country: the country name if a country is known for the client address, 
     * otherwise the text "somewhere"</li>
     * <li>hostaddress: client host uses host address</li>
     * <li>useragent: client user uses user agent</li>
     * <li>browsername: the result of a best effort association of the user agent with a popular 
     * browser or app brand for an end user</li>
     * <li>authsessionid: the id of the auth session which is initiated by the 
     * server session. In case there is none, the value is null</li>
     * <li>authsession: a map of the authsession-side implementation of the server session.
     * This map has the keys and values specified 
     * with {@link #addAuthSessionFieldsDetailed(SecSignID, AuthSession2, boolean)}.</li>
     * </ul>
     * Also, depending on the type of the session, additional elements
     * will be added to the map, e.g. OIDC client data, QR onboarding data,
     * token payloads, the identity provider name, a new mobile phone number or
     * eID process data.
     * @param ss session to be rendered
     * @return map of the server session
     * @throws SQLException on database error
     * @throws StatusException on database error
     */
    private final Map<String,Object> serverSessionToMap(AbstractServerSession ss, 
            CountryWhoIsIpBl cwibl, CountryBl cbl, AppContext appCtx, Connection conn) 
                    throws SQLException, StatusException {
        int sessiontype = ss.getType();
        Map<String,Object> result = new HashMap<>();
        result.put("id", ss.getSessionId());
        result.put("type", Integer.valueOf(sessiontype));
        result.put("typename", AbstractServerSession.describeType(sessiontype));
        // Sessions without a user show their session key instead.
        if(ss.hasUser()) {
            result.put("username", ss.getUserName());
        } else {
            result.put("username", ss.getSessionKey());
        }
        // Each case casts to the class belonging to that type code, so a code and its class must
        // stay paired. Other types get no extra keys.
        switch(sessiontype) {
            case 2: // OIDC session
                OidcSession os = (OidcSession) ss;
                OidcClient client = os.getOidcClient();
                if(client == null) {
                    // Throwing here fails the whole response, including a list of all sessions.
                    throw new StatusException("/rest/v1/ServerSession did not find the OIDC client object.");
                }
                result.put("clientid", os.getNonce());
                result.put("redirecturi", client.getRedirectUri());
                result.put("state", os.getState());
                result.put("nonce", os.getNonce());
                result.put("loginhint", os.getSubject());
                break;
            case 12: // QR onboarding session
                QrOnboardingSession qrs = (QrOnboardingSession)ss;
                result.put("callbackurl", qrs.getServerHost());
                // If QR creation fails, the error is logged and the rest is still returned.
                // "qrcode" or "url" may then be missing, while the password and payload keys are
                // always added.
                try {
					result.put("qrcode", qrs.createQrCodeBase64());
					result.put("url", qrs.buildCreateUrl());
				} catch (ErrorCodeException e) {
					Logger.logException(e, "Can't get QR Code for server session");
				}
                result.put("tempOnboardingPass", qrs.getPassword());
                result.put("extguid", qrs.getQrPayload());
                break;
            case 8: // joint auth session
                JointAuthSession jas = (JointAuthSession) ss;
                result.put("clientid", jas.getNonce());
                result.put("state", jas.getState());
                result.put("nonce", jas.getNonce());
                result.put("loginhint", jas.getSubject());
                TokenPayload shortTermToken = jas.getShortTermPayload();
                // The token keys are always present and hold null when there is no payload.
                if(shortTermToken != null) {
                    result.put("shorttermtoken", JsonFormatter.toJson(shortTermToken.getClaims(), true, true));
                } else {
                    result.put("shorttermtoken", null);
                }
                TokenPayload longTermToken = jas.getLongTermPayload(false);
                if(longTermToken != null) {
                    result.put("longtermtoken", JsonFormatter.toJson(longTermToken.getClaims(), true, true));
                } else {
                    result.put("longtermtoken", null);
                }
                break;
            case 17: // new mobile phone number session
				ConnectionSession connectionSession = (ConnectionSession) ss;
				result.put("newmobilephonenumber", connectionSession.getToken());
				break;
            case 7: // external login
                ExternLoginRequest elr = (ExternLoginRequest) ss;
                result.put("identityprovidername", elr.getIdentityProviderName());
                break;
            case 21: // eID session
                EidServerSession es = (EidServerSession) ss;
                result.put("eidprocessstate", es.getState().toString());
                result.put("redirecturl", es.getBaseUrl());
                result.put("errormessage", es.getFailureReason());
                result.put("eidrequest", es.getSamlRequest().toString());
                result.put("switchedtomobile", Boolean.toString(es.isCompleted()));
                break;
        }
        result.put("datecreated", new Date(ss.getCreationTime()));
        result.put("timecreated", Long.valueOf(ss.getCreationTime()));
        // Sets the active flag, and the returned running state is not used.
        setActiveFlag(ss.isActive(), result);
        result.put("status", Integer.valueOf(ss.getStatus()));
        result.put("statusstr", ss.getStatusName());
        result.put("lastrefreshtime", Long.valueOf(ss.getLastActivity()));
        result.put("lastrefreshdate", new Date(ss.getLastActivity()));
        result.put("timeexpiration", Long.valueOf(ss.getExpiryTime()));
        result.put("dateexpiration", new Date(ss.getExpiryTime()));
        long country = 0l;
        // Lookup errors are logged and never fail the map.
        try {
            country = cwibl.findCountryIdByAddress(ss.getClientAddress(), conn);
        } catch (Exception e) {
            Logger.logException(e, "Could not convert connection address to country");
        }
        // Any country id that is not positive is shown as "somewhere".
        result.put("country", country > 0 ? cbl.findNameById(Long.valueOf(country), conn) : "somewhere");
        result.put("hostaddress", ss.getClientAddress().getHostAddress());
        result.put("useragent", ss.getUserAgent());
        String browsername = LineReader.getBrowserName(ss.getUserAgent());
        // When no known browser is recognised, the raw user agent string is shown instead.
        if(browsername.equals("unknown")) {
            browsername = ss.getUserAgent();
        }
        result.put("browsername", browsername);
        AuthSession2 as = ss.getAuthSession();
        // "authsessionid" is always present, but "authsession" only when an auth session exists.
        // The details renderer checks it for null.
        if(null != as) {
            result.put("authsessionid", as.getId());
            result.put("authsession", addAuthSessionFieldsDetailed(null, as, true));
        } else {
            result.put("authsessionid", null);
            // no auth session: the state name that the details show from it stays empty
            result.put("statename", null);
        }
        return result;
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        // Mirrors executeGet routing, so both must change together.
        if(!isRedirectEnabled()) {
            return renderList();
        }
        if(!getParam(0).equals("AuthSession")) {
            return renderSessionDetails();
        }
        // One or three parameters mean an auth session list (all sessions or one user's), and only
        // two mean auth session details.
        if(getParamCount() != 2) {
            return renderAuthSessionDetails();
        }
        return renderAuthSessionWithServerSession();
    }
    
    /**
     * Renders the server session list.
     * @return rendered string
     */
    private final StringBuilder renderList() {
        return renderMap(resultMap, "serversession", true);
    }
    
    /**
     * Renders the list of auth sessions.
     * @return rendered string
     */
    private final StringBuilder renderAuthSessionDetails() {
        return renderMap(resultMap, "serverauthsession", true);
    }
    
    /**
     * Renders the details of a server session.
     * @return rendered string
     */
    private final StringBuilder renderSessionDetails() {
        StringBuilder result = loadTemplate("pattern/pattern_serversession_details.html");
        StringUtils.fillTemplate(result, toStringMap(resultMap));
        // The auth session values are filled as a second pass over the same builder, after the
        // server session's own values.
        if(resultMap.get("authsession") != null) {
            //add the user data
            StringUtils.fillTemplate(result, toStringMap((Map<String,Object>) resultMap.get("authsession")));
        }
        return result;
    }
    
    /**
     * Renders the details of an auth session together with its server session,
     * if there is one.
     * @return rendered string
     */
    private final StringBuilder renderAuthSessionWithServerSession() {
        StringBuilder result = loadTemplate("pattern/pattern_serverauthsession_details.html");
        StringUtils.fillTemplate(result, toStringMap(resultMap));
        // The server session values are filled after the auth session values, and only when a
        // server session was found.
        if(resultMap.get("serversession") != null) {
            //add the user data
            StringUtils.fillTemplate(result, toStringMap((Map<String,Object>) resultMap.get("serversession")));
        }
        return result;
    }
}
