package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.secpki.api.SecPKIApiException;


/**
 * Authenticator (Radius server) implementation.
 */
public class RadiusAuthenticator implements TlsSessionCacheHolder, CertificateDownloader
{
  //-------------------------------------------------------------------------------------------------------------------------------------
  // member variables
  //-------------------------------------------------------------------------------------------------------------------------------------

  /** Length in bytes of RADIUS state parameters. */
  private static int stateLength = 8;

  // Set of recently received RADIUS packets, used to detect duplicates.
  private HashSet<RadiusPacket> pendingRequests;

  // Cached set of active login sessions. New sessions are not allowed to be started if one for the same Windows user exists already.
  private HashSet<LoginSession> loginSessions;

  // Cached map of access decisions. Assigns a random state value (wrapped as binary data) to an access decision.
  private HashMap<BinaryData, AccessDecision> decisions;

  // Map of RADIUS clients' IP address strings and their shared secrets.
  private HashMap<String, String> sharedSecrets;

  // Map of RADIUS clients's IP address strings and the corresponding Windows user name of the machine from which the request came..
  private HashMap<String, String> windowsUsers;

  // Shared secret to use with a forward RADIUS server.
  private String defaultSecret;

  // IP address for forwarding requests to another RADIUS server. This is an optional setting.
  private InetAddress forwardAddress;

  // Port for forwarding requests to another RADIUS server. This is an optional setting.
  private int forwardPort;

  // LDAP URL for locating the SecSign ID user name in the Active Directory.
  private String ldapUrl;

  // LDAP user name used for locating the SecSign ID user name in the Active Directory.
  private String ldapUser;

  // Password of the LDAP user name used for locating the SecSign ID user name in the Active Directory.
  private String ldapPassword;

  // Base DN for the LDAP queries. 
  private String baseDn;

  /** If set, only members of this LDAP user group get a SecSign ID log-in with their Windows user name. */
  private String ldapUserGroup;

  // Reference to the LDAP connection to query the Active Directory.
  private LdapConnector userDirectory;

  // Template for transforming the user names received in RADIUS requests.
  private String userNameTemplate;

  // API for requesting new sessions at the SecSign ID Server.
  private SecPKIApi sessionApi;

  // Base URL of the SecSign IDServer. Used for verifying the user name and password at the SecSign ID Server.
  private String baseUrl;

  // Optional PIN user name used when sending a REST request to the SecSign ID Server.
  private String pinUser;

  // Optional PIN password used when sending a REST request to the SecSign ID Server.
  private String pinPassword;

  // TLS configuration used for the REST requests to the SecSign ID Server.
  private SecPkiServerCertVerifier tlsConfig;

  // Pseudo-random number generator.
  private BlumBlumShubRandom random;

  // Settings of the session cache.
  private TlsSessionCache settings;

  // Timeout in milliseconds to make sure a connection is established.
  private int connectTimeout;

  // Timeout in milliseconds to retrieve the response from remote service after the connection is established.
  private int readTimeout;

  //-------------------------------------------------------------------------------------------------------------------------------------
  // construction
  //-------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Creates the authenticator with the settings of the RADIUS listener. Without a SecPKI server in
   * the settings, no SecSign ID log-in can be started (logged).
   */
  public RadiusAuthenticator(RadiusGeneralOptions options)
    throws StatusException, UnknownHostException
  {
    pendingRequests = new HashSet<>();
    loginSessions = new HashSet<>();
    decisions = new HashMap<>();
    sharedSecrets = new HashMap<>();
    windowsUsers = new HashMap<>();
    // Clients are read from index 0 upward and reading stops at the first missing address, so a
    // gap in the numbering hides all later clients.
    for (int i = 0; null != options.getClientAddress(i); i++)
    {
      sharedSecrets.put(options.getClientAddress(i), options.getClientSecret(i));
      // A client without a Windows user gets no entry here, and getWindowsUser then returns null
      // for its address.
      if (null != options.getClientWindowsUser(i))
        windowsUsers.put(options.getClientAddress(i), options.getClientWindowsUser(i));
    }
    defaultSecret = options.getForwardSecret();
    // The name is resolved once at startup, and an unresolvable forward host fails construction
    // with UnknownHostException. A null address turns forwarding off.
    forwardAddress = null == options.getForwardAddress() ? null : InetAddress.getByName(options.getForwardAddress());
    forwardPort = options.getForwardPort();
    ldapUrl = options.getLdapUrl();
    ldapUser = options.getLdapUser();
    ldapPassword = options.getLdapPassword();
    baseDn = options.getLdapBaseDn();
    ldapUserGroup = options.getLdapUserGroup();
    // The LDAP connector is created only when a user group is configured, and isUserInLdapGroup
    // relies on that. The TLS flag follows the URL scheme.
    if (null != ldapUserGroup)
      userDirectory = new LdapConnector(null, ldapUrl, ldapUser, ldapPassword, baseDn, baseDn, null, ldapUrl.startsWith("ldaps"), null);
    userNameTemplate = options.getUserNameTemplate();
    baseUrl = options.getSecSignIdServerUrl();
    pinUser = options.getPinUser();
    pinPassword = options.getPinPassword();
    connectTimeout = options.getConnectTimeout();
    readTimeout = options.getReadTimeout();
    // One generator seeded from SecureRandom feeds both the RADIUS state values and the TLS
    // session cache.
    random = new BlumBlumShubRandom(new SecureRandom());
    settings = new TlsSessionCache(random);
    // Passing this lets the verifier use this object's session cache, TLS version, timeouts and
    // certificate download.
    tlsConfig = new SecPkiServerCertVerifier(this, options.getSecPkiApiOptions(), null);
    try
    {
      // If the API cannot be created, sessionApi stays null and construction still succeeds; the
      // warning below is the only sign of it.
      sessionApi = new SecPKIApi(options.getSecPkiApiOptions());
      // the PIN account of the listener authenticates its requests at the SecPKI server too
      sessionApi.setApplicationPin(pinUser, pinPassword);
    }
    catch (SecPKIApiException ex)
    {
      Logger.logWarning("No SecSign ID log-in can be started for RADIUS users: " + ex.getMessage());
    }
  }

  //-------------------------------------------------------------------------------------------------------------------------------------
  // internal methods: LDAP and SecSign ID rest API
  //-------------------------------------------------------------------------------------------------------------------------------------

  final String lookupSecSignName(String findUserName)
    throws StatusException
  {
    // This is checked before any connection is opened.
    if (null == baseDn)
      throw new StatusException("Cannot look up users at the Active Directory LDAP server, because no base DN was configured.");

    // Open an LDAP connection to the Active Directory.
    CrlUrl url;
    try
    {
      url = new CrlUrl(ldapUrl);
    }
    catch (Exception ex)
    {
      throw new StatusException("LDAP URL \"" + ldapUrl + "\" is not a valid URL", ex);
    }
        
    // Create an LDAP session with the Active Directory.
    Logger.logInfo("Opening an LDAP connection to the Active Directory server " + url.getHost() + " at port " + url.getPort());
    LdapClient client;
    try
    {
      client = new LdapClient(url, true, this);
    }
    catch (Exception ex)
    {
      throw new StatusException("Connection to Active Directory LDAP server " + url.getHost() + ":" + url.getPort() + " failed: " + ex.getMessage(), ex);
    }

    try
    {
      // Authenticate at the Active Directory.
      client.bind(ldapUser, ldapPassword);

      // Look up the SecSign ID user name in the secSignID attribute of the user with the given sAMAccountName.
      String findFilterAttr = "sAMAccountName";
      String retrieveAttr = "secSignID";
      EqualityFilter filter = new EqualityFilter(findFilterAttr, findUserName);
      List filterList = new ArrayList<>();
      filterList.add(filter);

      // Determine the user's full DN and SecSign ID.
      List<SearchResultEntry> entryList;
      try
      {
        entryList = client.search(baseDn, new String[] { retrieveAttr }, 2,
          3, 30, filterList);
      }
      catch (Exception ex)
      {
        throw new StatusException("Active Directory LDAP query from " + url + " failed due to " + ex, ex);
      }

      // A null list and any size other than one both fail, so an ambiguous sAMAccountName never
      // picks an entry.
      if (null == entryList)
        throw new StatusException("No LDAP users found with "+findFilterAttr+"=\"" +findUserName+ "\" in base DN=\""+baseDn+"\" "+
          "at LDAP URL "+url);
      else if (entryList.size() != 1)
        throw new StatusException("Found "+entryList.size()+" users " +
          " with "+findFilterAttr+"=\"" +findUserName+ "\" in base DN=\""+baseDn+"\" at LDAP URL "+url);

      List<byte[]> dnValues = entryList.get(0).getValues(retrieveAttr);
      if (null == dnValues)
        throw new StatusException("No SecSign ID user name found at Active Directory LDAP URL \"" + url + "\" " +
          "in DN \"" + entryList.get(0).getDn() + "\" " +
          "in attribute \"" + retrieveAttr + "\".");

      // The attribute must hold exactly one value, which is decoded as UTF-8.
      if (dnValues.size() != 1)
        throw new StatusException("Found "  + dnValues.size() + " SecSign ID user names at Active Directory LDAP URL \"" + url + "\" " +
          "in DN \"" + entryList.get(0).getDn() + "\".");

      return new String(dnValues.get(0), StandardCharsets.UTF_8);
    }
    catch (Exception ex)
    {
      // Every failure in this block, including the StatusExceptions thrown above, is wrapped once
      // more, so callers always see this message prefix.
      throw new StatusException("Active Directory LDAP retrieval failed: " + ex, ex);
    }
    finally
    {
      // Runs on every path once the client exists, so the connection is closed on success and on
      // failure.
      client.close();
    }
  }
 
  final boolean runSecSignLogin(String secSignId, String ipAddress, String serverName)
    throws StatusException
  {
    try
    {
      // Create an auth session.
      Logger.logTrace("Requesting an authentication session for SecSign ID \"" + secSignId + "\".");
      RequestAuthSessionRequest req1 = new RequestAuthSessionRequest();
      req1.setUserId(secSignId);
      req1.setHostPort("SecSign ID RADIUS proxy");
      req1.setServerUrl(serverName);
      req1.setSessionMessage("SecSign RADIUS log-in");
      req1.setDeviceName(ipAddress == null ? "RADIUS called station ID not set" : ipAddress);
      req1.setSendPush(false);
      SecSignIdDataResponse resp1 = sessionApi.requestAuthSession(req1);
      Logger.logVerbose("SecSign ID log-in session request result: " + resp1.getStatusMsg());
      // A non-zero status means no session was created, and no polling takes place.
      if (resp1.getStatusCode() != 0)
        throw new StatusException("Could not create an authentication session for SecSign ID \"" + secSignId + "\". Status=" + resp1.getStatusCode() + ": " + resp1.getStatusMsg());

      // Poll the state of the auth session once per second.
      long timestamp = resp1.getTimestamp();
      boolean working = true, authenticated = false;
      // The loop has no time limit of its own. It ends only when the server reports a state other
      // than 1 or 7, or when a request fails.
      while (working)
      {
        // The first query comes one second after the request. An interrupt lands in the catch
        // below and becomes a StatusException.
        Thread.sleep(1000);

        GetAuthSessionStateRequest req2 = new GetAuthSessionStateRequest();
        // The timestamp from the create response serves as the session id for polling.
        req2.setAuthSessionId(timestamp);
        SecSignIdStateResponse resp2 = sessionApi.getAuthSessionState(req2);
        if (resp2.getStatusCode() != 0)
          throw new StatusException("Could not determine the state of the authentication session with ID " + timestamp + " for SecSign ID \"" + secSignId + "\". Status=" + resp2.getStatusCode() + ": " + resp2.getStatusMsg());

        int state = resp2.getState();
        // Only state 3 leads to true. Every other ending state, including unknown values, returns
        // false.
        switch (state)
        {
          case 1: // The user has not selected his SecSign ID in the SecSignApp yet.
            Logger.logVerbose("Waiting for SecSign ID \"" + secSignId + "\" to select his SecSign ID in the SecSignApp on his phone.");
            break;

          case 2:   // The authentication session has expired.
            Logger.logError("The SecSign ID log-in session of SecSign ID \"" + secSignId + "\" expired.");
            working = false;
            break;

          case 3: // The user has accepted the authentication request.
            Logger.logTrace("SecSign ID \"" + secSignId + "\" has been authenticated.");
            working = false;
            authenticated = true;
            break;

          case 4:   // The user has denied the authentication request.
            Logger.logError("SecSign ID \"" + secSignId + "\" user has denied login for this session.");
            working = false;
            break;

          case 5: // The session has been suspended because another authentication request was received.
            Logger.logWarning("The server suspended this session of SecSign ID \"" + secSignId + "\" " +
              "because another authentication request was received while this session was still pending.");
            working = false;
            break;

          case 6: // The session has been cancelled.
            Logger.logWarning("Session of SecSign ID \"" + secSignId + "\" cancelled by this service.");
            working = false;
            break;

          case 7: // Waiting for the user to select the correct icon in the SecSignApp.
            Logger.logVerbose("Waiting for SecSign ID \"" + secSignId + "\" to select the correct icon in the SecSignApp on his phone.");
            break;

          case 8:   // Invalid session state.
            Logger.logError("Invalid state of SecSign ID \"" + secSignId + "\" log-in session.");
            working = false;
            break;

          default:  // unknown value for state
            Logger.logError("Unkown state " + state + " of SecSign ID \"" + secSignId + "\" log-in session.");
            working = false;
            break;
        }
      }

      // Print the final result of the log-in session.
      if (authenticated)
        Logger.logInfo("SecSign ID  \"" + secSignId + "\" is authenticated.");
      else
        Logger.logWarning("SecSign ID  \"" + secSignId + "\" is NOT authenticated.");

      // Log-in is completed.
      return authenticated;
    }
    catch (Exception ex)
    {
      throw new StatusException("SecSign ID login for \"" + secSignId + "\" failed: " + ex.getMessage(), ex);
    }
  }

  /**
   * Uses the SecSign ID Server's password validation REST service to check if a user name and password match.
   * @param userName  User name to verify.
   * @param password  Password to validate at the SecSign ID Server REST service.
   * @return  True if the password is OK, false if the password does not match the user name.
   */
  final boolean validatePassword(String userName, String password)
    throws ParseException, UnsupportedEncodingException
  {
    // Check if the user name and password match.
    if (null == password)
    {
      // A missing password counts as a mismatch, and no request is sent.
      Logger.logError("Can not validate the user's password at the SecSign ID Server since the password has not been specified " +
        "in the RADIUS access request received from the client.");
      return false;
    }

    // Build a rest request.
    String urlEndpoint = baseUrl + "/rest/v1/PasswordAuthenticator/" + StringUtils.encodeUrlPart(Objects.requireNonNull(userName));
    Map<String,String> headers = new HashMap<String,String>();
    headers.put("Accept", "application/json");

    // If PIN API is configured, add basic auth.
    if (null != pinUser && null != pinPassword)
    {
      Logger.logInfo("Adding PIN auth to the password validation request to the SecSign ID Server.");
      // Both PIN values must be set. With only one of them the request goes out without an
      // Authorization header.
      String auth = pinUser + ":" + pinPassword;
      headers.put("Authorization", "Basic " + new String(Base64Codec.encode(auth.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
    }

    Map<String,Object> postJson = new HashMap<String,Object>();
    postJson.put("password", password);
    // The body is a JSON object with the single key "password".
    byte[] postData = JsonFormatter.toJson(postJson, true, true).getBytes(StandardCharsets.UTF_8);

    // Send the request.
    String responseData;
    HttpResponse response;
    try
    { 
      response = HttpRequest.httpRequest(urlEndpoint, "POST", headers, postData, "application/json", false, true, null, connectTimeout, readTimeout, tlsConfig, false);
      responseData = null;
    }
    catch (Exception e)
    {
      Logger.logException(e, "Could not send a login request to the SecSign ID Server");
      // A send failure returns false, so to the caller a network error looks the same as a wrong
      // password.
      return false;
    }

    // Read the result from the authentication server.
    try
    {
      // Parse the JSON reply.
      String charset = response.getCharset();
      // A response without a charset is decoded as UTF-8. An unknown charset name throws
      // UnsupportedEncodingException to the caller.
      responseData = new String(response.getBody(), charset == null ? "UTF-8" : charset);
      String value = JsonParser.parse(responseData).getString("pwdcorrect");
      if (null == value)
        throw new ParseException("pwdcorrect missing in the login response from the SecSign ID Server: " + responseData, 0);

      // Only "true", in any letter case, counts as correct; every other value gives false.
      return Boolean.parseBoolean(value);
    }
    catch (AuthException2 e)
    {
      String msg = "Unparseable SecSign ID Server login response: " + responseData;
      Logger.logException(e, msg);
      // Parse failures are rethrown rather than mapped to false, with an error offset of 0.
      throw new ParseException(msg +": "+e.getMessage(), 0);
    }
  }

  //-------------------------------------------------------------------------------------------------------------------------------------
  // internal getters
  //-------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Gets the IP address where requests shall be forwarded to. May be null if no forwarding is necessary.
   * @return  IP address where requests shall be forwarded to.
   */
  final InetAddress getForwardAddress()
  {
    return forwardAddress;
  }

  /**
   * Gets the IP port where requests shall be forwarded to.
   * @return  IP port where requests shall be forwarded to.
   */
  final int getForwardPort()
  {
    return forwardPort;
  }

  final byte[] getDefaultSecret()
  {
    // Null when no forward secret is configured.
    return toUtf8Bytes(defaultSecret);
  }

  /**
   * Gets the RADIUS shared secret for a specific IP address.
   * @param ipAddress  IP address of the RADIUS client.
   * @return RADIUS shared secret to the specific client or null if no shared secret exists for the IP address.
   */
  final byte[] getSharedSecret(String ipAddress)
  {
    // The lookup uses the exact address string from getHostAddress. An unlisted client yields
    // null.
    return toUtf8Bytes(sharedSecrets.get(ipAddress));
  }

  static byte[] toUtf8Bytes(String str)
  {
    if (null == str)
      return null;
    else
      return str.getBytes(StandardCharsets.UTF_8);
  }

  final String getWindowsUser(String ipAddress)
  {
    return windowsUsers.get(ipAddress);
  }

  //-------------------------------------------------------------------------------------------------------------------------------------
  // session methods
  //-------------------------------------------------------------------------------------------------------------------------------------

  /**
   * Adds a received RADIUS packet to the set of seen packets.
   * @param address  RADIUS request to add.
   * @return  True if the packet had not been seen yet, false if it is a duplicate.
   */
  final boolean addRequest(RadiusPacket address)
  {
    // Set semantics decide what is a duplicate, so RadiusPacket's equals defines which packets
    // count as the same.
    return pendingRequests.add(address);
  }

  /**
   * Adds a new login session. If a session exists for the given name then nothing is performed.
   * @param name  Name of the session.
   * @return  True if no session with the same name exists already and a new one was stored, false if a session is running already for the give name.
   */
  final boolean addLoginSession(String name)
  {
    // Because equality uses the name, a second session for a name that is already running returns
    // false and the first one is kept.
    return loginSessions.add(new LoginSession(name));
  }

  final boolean removeLoginSession(String name, byte[] state)
  {
    // The stored decision is dropped first, so a later request with the same state no longer gets
    // it. A null state leaves the decisions untouched.
    if (state != null)
      decisions.remove(new BinaryData(state));

    // A throwaway session with the same name matches the stored one, because equality uses only
    // the name.
    return loginSessions.remove(new LoginSession(name));
  }

  // Compute a random state attribute.
  final byte[] newState()
  {
    // Each state is eight random bytes, which shows as 16 hex digits in the log.
    byte[] state = new byte[stateLength];
    random.nextBytes(state);
    return state;
  }

  public synchronized void storeDecision(byte[] state, AccessDecision decision)
  {
    // Replaces any decision already stored for the same state.
    decisions.put(new BinaryData(state), decision);
  }

  public synchronized AccessDecision getDecision(byte[] state)
  {
    // Returns null until storeDecision has run for this state, and the handler then answers with
    // another challenge.
    return decisions.get(new BinaryData(state));
  }

  public String getLdapUserGroup()
  {
    return ldapUserGroup;
  }

  public boolean isUserInLdapGroup(String userName, String groupName)
    throws StatusException, ParseException
  {
    // userDirectory exists only when a user group is configured, so this must be called only in
    // that case.
    boolean ret = userDirectory.isMemberOfGroup(userName, null, groupName);
    // The per-thread LDAP connection is closed after each check.
    userDirectory.closeThreadConnection();
    return ret;
  }

  public String getUserNameTemplate()
  {
    return userNameTemplate;
  }

  @Override
  public TlsSessionCache getSessionCache()
  {
    return settings;
  }
  
  /** TLS 1.2 (version 3.3) is the highest version offered to the SecSign ID Server. */
  @Override
  public int getTlsVersionMajor()
  {
    return 3;
  }

  @Override
  public int getTlsVersionMinor()
  {
    return 3;
  }

  @Override
  public int getConnectTimeout()
  {
    // Milliseconds, taken from the options, with a default of 30000.
    return connectTimeout;
  }

  @Override
  public int getReadTimeout()
  {
    // Milliseconds, taken from the options, with a default of 60000.
    return readTimeout;
  }

  @Override
  public byte[] downloadCertificate(String url)
    throws IOException
  {
    return FileUtil.readFile(url);
  }

}
