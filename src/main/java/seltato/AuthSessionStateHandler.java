/*
 * Starts, polls and cancels authentication sessions over REST. A GET without a path segment reads
 * request parameters in buildAuthParams and starts a session through startAuthSessionDetailed. A
 * GET with one numeric segment queries that session's state and, for state 3, adds the server
 * session, an optional external person ID and a redirect URL. A PUT with one segment cancels the
 * session. queryAuthSessionState stores the state in the authState field, which
 * getAuthSessionStatus and fetchExtPersonId read afterwards, so the query must come first.
 * logTransaction writes a transaction history row from the server session's auth session, and
 * issueTokens adds an ID token and a stored refresh token to resultMap.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.UserId;

/** Handles authentication sessions: start, state check and cancel.
 */
public class AuthSessionStateHandler extends RestRequestHandler implements Marker4 {
  /** The {@link AuthSession2} that was started in this REST call. */
  protected AuthSession2 authSession;
  /** The authentication session state taken from the
   * {@link SecSignIdStateResponse}. <b>Is 0 unless a GET operation with the
   * authentication session ID is executed!</b> */
  protected int authState;
  /** Token authentication flag that is passed on when the authentication
   * session is created. */
  protected boolean useTokenAuth;

  /**
   * executeGet and executePut do the work; a POST reaches executePost, which throws
   * methodNotAllowedError in every case.
   */
  @Override
  protected Set<Integer> getAllowedMethods () {
    return getAndPutMethods;
  }

  /** Translates REST parameters to the {@link AuthSession2} parameters and
   * calls {@link #startAuthSessionDetailed}. */
  protected Map<String, Object> buildAuthParams (String secsignid, AppContext appContext, Connection con)
      throws ErrorCodeException {

    // The service URL may come under either parameter name; when neither is given, the
    // organisation's configured base URL is used.
    String serviceUrl = getParameter("serviceaddress", "serviceurl");
    if (serviceUrl == null) {
      serviceUrl = OrgConfigDao.getBaseUrl(getOrganization());
    }
    String serviceCustomer = "Acme ID REST";
    String serviceName = getParameter("servicename");
    if (StringUtils.isEmpty(serviceName))
      serviceName = "Acme ID Server";
    String pluginName = getParameter("pluginname");
    if (StringUtils.isEmpty(pluginName))
      pluginName = "Acme ID Server";
    // An absent flag yields null, which defaults to showing the icons, so only an explicit false
    // turns them off.
    Boolean showAccessPass = getBoolValue("showaccesspassicons", "showaccesspass");
    boolean showAccessPassIcons = showAccessPass == null ? true : showAccessPass;
    boolean useTokenAuth = true;

    String transactionTitle = getParameter(new String[] {"transactiontitle"});
    String transactionDescr = getParameter(new String[] {"transactiondescr"});
    String transactionDataString = getParameter(new String[] {"transactiondata"});
    List<String[]> transDataList = null;
    // Transaction data stays null unless the parameter is non-empty. Each parsed entry becomes a
    // two-element array of key and String.valueOf(value), so a null value turns into the text
    // "null", and the list follows the parsed map's iteration order.
    if (StringUtils.isNotEmpty(transactionDataString)) {
      Map<String, Object> transactionData = StringUtils.parseKeyValues(transactionDataString, ';',
          '=');
      transDataList = new ArrayList<String[]>();
      for (Map.Entry<String, Object> entry : transactionData.entrySet()) {
        transDataList
            .add(new String[] {entry.getKey(), String.valueOf(entry.getValue())});
      }
    }
    LocalizedStrings strings = new LocalizedStrings(transactionTitle, transactionDescr,
        transDataList);
    // The colon is hidden only when the parameter is present and its value parses as true,
    // ignoring case; any other value, such as "yes", leaves it false.
    boolean hideTransactionDataColon = this
        .hasParameter("hidetransactiondatacolon");
    hideTransactionDataColon = hideTransactionDataColon && Boolean
        .parseBoolean(getParameter(new String[] {"hidetransactiondatacolon"}));
    strings.setMarkup(hideTransactionDataColon);

    // set authsession parameters: type and info tags
    int authsessiontype = 0;
    // A missing or non-integer type leaves authsessiontype at 0; the parse failure is only logged,
    // and the request still proceeds.
    if (this.hasParameter("authsessiontype")) {
      try {
        authsessiontype = Integer
            .parseInt(getParameter(new String[] {"authsessiontype"}));
      } catch (NumberFormatException e) {
        Logger.logWarning(
            "Parameter 'authsessiontype' is not of type integer: \"" + getParameter(new String[] {"authsessiontype"}) + "\"");
      }
    }
    List<String> tags = null;
    if (this.hasParameter("authsessioninfotags")) {
      String tagsString = getParameter(new String[] {"authsessioninfotags"});
      if (StringUtils.isNotEmpty(tagsString)) {
        // Splitting on ';' drops empty parts: "a;;b" yields the tags normalize(a) and
        // normalize(b). ";" splits into an empty array and leaves tags null, the same as an absent
        // or empty parameter.
        String[] tagPartArray = tagsString.split(";");
        if (tagPartArray.length > 0) {
          tags = new ArrayList<>(tagPartArray.length);
          for (String part : tagPartArray) {
            if (!part.isEmpty()) {
              tags.add(StringUtils.normalize(part));
            }
          }
        }
      }
    }

    return startAuthSessionDetailed(secsignid, serviceName, serviceUrl, serviceCustomer, pluginName,
        showAccessPassIcons, useTokenAuth, strings,
        authsessiontype, tags, appContext, con);
  }

  /**
   * Fixes the service customer and plugin name to their default texts and passes every other
   * argument unchanged to startAuthSessionDetailed.
   */
  protected Map<String, Object> startAuthSession (String secsignid, String servicename, String serviceaddress,
      boolean useTokenAuth, boolean showAccessPass, LocalizedStrings strings, int authsessiontype,
      List<String> authsessioninfotags, AppContext appContext, Connection con)
        throws ErrorCodeException {

    String serviceCustomer = "Acme ID REST";
    String pluginName = "Acme ID Server";

    return this.startAuthSessionDetailed(secsignid, servicename, serviceaddress,
        serviceCustomer, pluginName, useTokenAuth, showAccessPass, strings,
        authsessiontype, authsessioninfotags, appContext, con);
  }

  protected Map<String, Object> startAuthSessionDetailed (String secsignid, String servicename,
      String serviceaddress, String serviceCustomer, String pluginName,
      boolean useTokenAuth, boolean showAccessPass, LocalizedStrings strings, int authsessiontype,
      List<String> authsessioninfotags, AppContext appContext, Connection con)
        throws ErrorCodeException {

    // The identity fields go in first, so they are in the result even when creation fails with the
    // tolerated error code below.
    Map<String, Object> result = new HashMap<>();
    result.put("secsignid", secsignid);
    result.put("servicename", servicename);
    result.put("serviceaddress", serviceaddress);
    try {
      // On success the created session is kept in the authSession field, and its fields are copied
      // into the result. On failure the field keeps its previous value.
      this.authSession = this.createAuthSession(secsignid, servicename, serviceaddress, serviceCustomer,
          pluginName, useTokenAuth, showAccessPass, this.useTokenAuth, strings, authsessiontype, authsessioninfotags,
          null, con);
      this.addAuthSessionFields(result, this.authSession);
    } catch (ErrorCodeException e) {
      // Error code 2000006 is returned under "exception" instead of being thrown, so the caller
      // still gets the identity fields. Every other error code propagates.
      if (e.getErrorCode() == 2000006) {
        result.put("exception", e);
      } else {
        throw e;
      }
    }
    return result;
  }

  private final Map<String, Object> getAuthSessionStatus (long authSessionId,
      AppContext appContext, Connection con)
          throws ErrorCodeException {

    // This call sets authState, which the check below and fetchExtPersonId both read, so it has to
    // run first.
    Map<String, Object> result = this.queryAuthSessionState(authSessionId, this.serverSession,
        appContext, con);
    // Only in state 3 does the result gain the server session and the redirect URL. It also gains
    // the external person ID, looked up by the reported user name, when the caller is
    // authenticated and holds the user details right.
    if (this.authState == 3) {
      result.put("session", this.serverSession);
      if (this.serverSession != null && this.serverSession.isAuthenticated() &&
          this.serverSession.hasRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", (ProviderSupplier) appContext, con)) {
        result.put("extpersonid",
            fetchExtPersonId((String) result.get("secsignidusername"), appContext, con));
      }
      try {
        String sendRedirect = this.buildRedirectUrl(
            findSecSignId((String) result.get("secsignidusername"), appContext, con), true, appContext, con);
        result.put("sendredirect", sendRedirect);
      } catch (SQLException | StatusException e) {
        // A database or status failure while resolving the redirect becomes an ErrorCodeException
        // with code 500.
        throw new ErrorCodeException(
            "Cannot get redirect url as the authentication session has state " + this.authState,
            500, e);
      }
    }
    return result;
  }

  /**
   * Uses the session-bound lookup when a server session is given and the plain lookup otherwise,
   * both scoped to the organisation. Any failure, an unknown ID included, is reported as code 404.
   * As a side effect authState is overwritten. The returned map holds only authsessionstate and
   * secsignidusername.
   */
  protected Map<String, Object> queryAuthSessionState (long authSessionId, AbstractServerSession serverSession,
      AppContext appContext, Connection con)
          throws ErrorCodeException {
    AccountService authService = this.getAccountService();

    SecSignIdStateResponse stateResponse = null;
    try {
      if (serverSession == null) {
        stateResponse = authService.getAuthSessionState(authSessionId, getOrgId());
      } else {
        stateResponse = authService.getAuthSessionStateForSession(authSessionId, serverSession.getSessionId(), getOrgId());
      }
    } catch (Exception e) {
      throw new ErrorCodeException(
          "Cannot get state of authentication session '" + authSessionId + "': " + e.getMessage(),
          404, e);
    }
    this.authState = stateResponse.getState();
    String secSignIdUsername = stateResponse.getUserName();

    Logger.logInfo("Got auth session state " +
        SecSignIdStateResponse.describeState(this.authState) + " '" + this.authState + "' of auth session '" +
        authSessionId + "' for Acme ID user '" + secSignIdUsername + "'.");

    Map<String, Object> result = new HashMap<String, Object>();
    result.put("authsessionstate", this.authState);
    result.put("secsignidusername", secSignIdUsername);

    return result;
  }

  /**
   * Any failure from the account service is reported as 404, saying the session does not exist.
   * The server session drops its auth session only when that session has the cancelled ID, so
   * cancelling a different one leaves it intact. The result always reports state 6 and a redirect
   * to the login path.
   */
  protected Map<String, Object> cancelAuthSession (long authSessionId,
      AbstractServerSession serverSession, AppContext appContext, Connection con)
          throws ErrorCodeException {
    // Cancel the AuthSession
    try {
      this.getAccountService().cancelAuthSession(authSessionId, null, "Acme ID REST",
          this.getOrgId(), con);
    } catch (Exception e) {
      throw new ErrorCodeException("AuthSession does not exist",
          404, e);
    }
    if (serverSession != null && serverSession.getAuthSessionId() == authSessionId) {
      serverSession.clearAuthSession();
    }

    // Prepare the result
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("authsessionstate", 6);
    result.put("sendredirect", "/rest/v2/Login");
    return result;
  }

  @Override
  protected void executeGet (AppContext appContext, Connection con) throws SQLException,
      StatusException, ErrorCodeException {
    // No path segment starts a new session for the secsignid parameter, and one segment is an auth
    // session ID whose state is queried. A non-numeric segment makes Long.parseLong throw
    // NumberFormatException, which is not caught here.
    if (this.getParamCount() < 1) {
      String userId = getParameter(new String[] {"secsignid"});
      this.resultMap = buildAuthParams(userId, appContext, con);

    } else if (this.getParamCount() == 1) {
      long authSessionId = Long.parseLong(this.getParam(0));
      this.resultMap = this.getAuthSessionStatus(authSessionId, appContext, con);

    } else {
      throw this.wrongParameterCountError();
    }
  }

  @Override
  protected void executePost (AppContext appContext, Connection con) throws SQLException,
      StatusException, ErrorCodeException {
    throw this.methodNotAllowedError();
  }

  @Override
  protected void executePut (AppContext appContext, Connection con) throws SQLException, StatusException, ErrorCodeException {
    if (this.getParamCount() == 1) {
      long authSessionId = Long.parseLong(this.getParam(0));
      this.resultMap = this.cancelAuthSession(authSessionId, this.serverSession, appContext, con);
    } else {
      throw wrongParameterCountError();
    }
  }

  /** Fetches the {@link ExtPersonData#getContent()}, if it exists,
   * for the given user.
   * @return
   *     <code>null</code> if the {@link #authState} is not 3, if no content
   *     is found or if the lookup fails
   */
  /** The title of the transaction that the request names. */
  protected String getTransactionTitle () {
    // Read from the request each time it is called; logTransaction uses it as the history entry's
    // title.
    return getParameter("transactiontitle");
  }

  protected String fetchExtPersonId (String userName, AppContext appContext, Connection con) {
    // Only state 3 triggers a lookup, so authState must already have been set by
    // queryAuthSessionState. A lookup error is logged and yields null, the same as missing data or
    // missing content, so callers cannot tell these cases apart.
    if (this.authState == 3) {

      SecSignIdBL secMgr = new SecSignIdBL(appContext, getDataSource());
      try {
        ExtPersonData extPersonData = secMgr.getExtPersonDataForSecSignId(
           userName, getOrganization(), 14L, con);
        return extPersonData == null || extPersonData.getContent() == null ? null:
          extPersonData.getContent();
      } catch (Exception e) {
        Logger.logException(e);
      }
    }
    return null;
  }

  @SuppressWarnings("deprecation")
  protected void logTransaction (String mobile, AbstractServerSession serverSession,
      AppContext appContext, Connection con)
          throws ErrorCodeException {
    // Data for the TransRelHstry
    if (serverSession == null) {
      // Three preconditions are checked in order: a server session, an auth session inside it, and
      // a SecSignId on it. Each missing piece aborts with code 500 before anything is written.
      throw new ErrorCodeException("Could not log transaction because server session is null.", 500);
    }
    AuthSession2 authSession = serverSession.getAuthSession();
    if (authSession == null) {
      throw new ErrorCodeException("Could not log transaction because authentication session is null.", 500);
    }
    String secSignId = serverSession.getSecSignId();
    if (secSignId == null) {
      throw new ErrorCodeException("Could not log transaction because server session does not contain a AcmeID.", 500);
    }
    // Insert the "transaction history" entry
    TransRelHstryBl historyBl = new TransRelHstryBl(
        appContext, this.getDataSource());
    TransRelHstry history = new TransRelHstry();
    // The server session ID serves as transaction ID. It is stored next to the auth session's ID,
    // state and creation time, the mobile argument as TPP name, the user found for the session's
    // SecSignId, and the acting user.
    history.setTransactionId(serverSession.getSessionId());
    history.setAuthSessionId(authSession.getAuthSessionId());
    history.setAuthSessionState(authSession.getState());
    history.setDateCreated(authSession.getCreatedAt());
    history.setTppName(mobile);
    history.setTransactionTitle(this.getTransactionTitle());
    history.setUserIdId((findSecSignId(secSignId, appContext, con).getUserIdId()));
    history.setPinUserIdId(getActingUserId());
    history.setOrgId(getOrgId());
    try {
      // An insert failure is logged and rethrown as code 500, with a message naming the auth
      // session, the server session and the creation time.
      historyBl.insert(history, con);
    } catch (Exception e) {
      String message = "Could not insert transaction history entry for authentication session '" +
          authSession.getAuthSessionId() + "' in server session '" + serverSession.getSessionId() + "' created at " +
          authSession.getCreatedAt() + ".";
      Logger.logError(message);

      throw new ErrorCodeException(message, 500, e);
    }
  }

  /**
   * Needs this.serverSession and a non-null resultMap, and refuses a caller without a user ID with
   * 403 before any token work. Everything after that runs in one try block whose failures are only
   * logged. If a later step fails, resultMap can end up with an ID token but no refresh token.
   */
  protected void issueTokens (AppContext appContext, Connection con, String userId) throws ErrorCodeException {
    // Get an OIDC client with the reseller's user ID
    UserId resellerUserId = this.serverSession.getUserId();
    if (null == resellerUserId) {
      throw new ErrorCodeException("User '" + this.serverSession.getUserName()
          + "' does not have an ID and thus is not allowed to " +
          "check state of a two step authentication for a " +
          "Acme ID.", 403);
    }
    OidcClient oidcClient;
    try {
      OidcTokenService oidcTokenService = new OidcTokenService(appContext, getDataSource());
      oidcClient = oidcTokenService.authenticateClientCredentials(resellerUserId.getId(), getOrganization(), con);

      // Scope, subject, access token and the database flag are passed as null to both
      // createIdToken and createSession; authTime is the moment of issuing, in milliseconds.
      Boolean accessTokenDB = null;
      String scope = null;
      String subs = null;
      String accessToken = null;
      long authTime = System.currentTimeMillis();
      SecSignID secSignID = findSecSignId(userId, true, appContext, con);

      String userStatus = UserStatusRest.getUserStatus(
          getAccountService().getUserStatus(secSignID, (Long) null, con),
          new IdProfileDao(appContext, getDataSource()).getBySecSignId(secSignID, con));

      String idToken = OidcTokenService.createIdToken(
          userId, getOrgId(), accessTokenDB, scope, authTime,
          oidcClient, subs, userStatus, con);

      resultMap.put ("id_token", idToken);

      // OAuth 2.0 refresh token.
      byte[] randomBytes = RandomBytes.generate(18);
      // Eighteen random bytes give 144 bits. Since 18 is a multiple of 3, their Base64 form is
      // exactly 24 characters with no padding before makeUrlSafe processes it.
      String refreshToken = StringUtils.makeUrlSafe(
          new String(Base64Codec.encode(randomBytes, false), StandardCharsets.UTF_8));
      resultMap.put ("refresh_token", refreshToken);
      long refreshTokenValidity = OAuthSessionManager.getInstance().getRefreshTokenExpiresIn();
      resultMap.put ("refresh_expires_in", refreshTokenValidity);

      Logger.logVerbose("Issuing refresh token and ID Token (access token) because of successful" +
          " 2 step authentication/TokenAuthSession.");

      // Store the refresh token.
      OAuthSession oauthSession = OAuthSessionManager.getInstance().createSession(
          userId, scope, subs, accessToken, oidcClient,
          accessTokenDB, null);

      OAuthSessionManager.getInstance().storeTokens(oauthSession, idToken, refreshToken);

    } catch (Exception e) {
      Logger.logException(e, "Could not assemble an ID token for the 2-step-authenticated Acme ID" +
          "/TokenAuthSession");
    }
  }

}
