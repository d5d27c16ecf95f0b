package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.OidcIdentityProv;

public class OidcFlow
{
  /** The cookie that binds the state of an authorization request to the browser that was sent to the provider. */
  public static final String STATE_COOKIE="secsign-oidc-state";
  
  /**
   * Data-access object created per flow and bound to the calling server thread; every provider
   * lookup goes through it with the name and id given to the constructor.
   */
  private OidcIdentityProvDao identityProviderRepo;
  private AppContext appContext=AppContext.getInstance();
  
  private Long providerId;
  private String providerName;
  private OidcIdentityProv identityProvider;
  /**
   * Filled only by storeUserAttributes after a token exchange, so it stays empty until
   * requestTokens succeeds.
   */
  private final Map<String,String> userAttributes;
  /**
   * Set by buildAuthorizationUrl and read by createStateCookie, so both must be called on the same
   * instance in that order.
   */
  private String state;
  
  
  public OidcFlow(SecAppServerThread thread, String providerName, Long providerId)
  {
    this.identityProviderRepo=new OidcIdentityProvDao(appContext, thread);
    this.providerName=providerName;
    this.userAttributes=new HashMap<>();
    this.providerId=providerId;
  }
  
  
  public AuthOptions requestTokens(String authCode, Connection con) throws ParseException, IOException
  {
    try
    {
      // The loaded provider is kept in the field because storeUserAttributes and isMicrosoftLogin
      // read it later; a lookup failure is only logged and leads to the null return below.
      this.identityProvider=loadIdentityProvider(con);
    }
    catch (Exception e)
    {
      Logger.logException(e);
    }
    if (identityProvider==null)
      return null;
    
    TokenRequest oAuthClient=new TokenRequest(identityProvider.getTokenUrl(), appContext.getHttpSettings(), (AuthContext2) null, identityProvider.getClientId(), identityProvider.getClientSecret(),
        identityProvider.getAuthScope(), null, appContext.getServerOptions().isUseJdkUrlConnection());
    // The authorization code from the provider's callback is exchanged at the token endpoint,
    // sending the same redirect URI that was used when building the authorization URL.
    AuthOptions result=oAuthClient.requestTokenByAuthorizationCode(authCode, identityProvider.getRedirectUri(), null);
    
    JsonParser2 jsonParser=new JsonParser2(result.getAccessToken());
    Logger.logVerbose("Access token and refresh token have been received.");
    // Claims are copied out of the access token, not the ID token, so the user attributes reflect
    // what that token carries.
    storeUserAttributes(jsonParser);
    return result;
  }
  
  
  private final void storeUserAttributes(JsonParser2 jsonParser)
  {
    // The username comes from whichever claim the provider record names as its identity claim;
    // every other key matches its claim name directly.
    String idAttribute=jsonParser.getValue(identityProvider.getClaimIdentity());
    userAttributes.put("username",idAttribute);
    userAttributes.put("given_name",jsonParser.getValue("given_name"));
    userAttributes.put("upn",jsonParser.getValue("upn"));
    userAttributes.put("name",jsonParser.getValue("name"));
    userAttributes.put("family_name",jsonParser.getValue("family_name"));
    userAttributes.put("groups",jsonParser.getValue("groups"));
    userAttributes.put("email",jsonParser.getValue("email"));
  }
  
  
  public static boolean isTokenExpired(String token) throws ParseException
  {
    JsonParser2 jsonParser2;
    try
    {
      jsonParser2=new JsonParser2(token);
    }
    catch (ParseException e)
    {
      String lcMsg="Cannot parse token: " + e.getMessage();
      Logger.logException(e);
      // The parse failure is logged and rethrown with the original message prefixed and an error
      // offset of 1.
      throw new ParseException(lcMsg, 1);
    }
    
    String expString=jsonParser2.getValue("exp");
    // A token with no exp claim is treated as expired rather than as never expiring.
    if (expString==null)
      return true;
    
    long expSecond=Long.parseLong(expString);
    
    // exp is in seconds since the epoch while Date expects milliseconds, so exp 2 becomes 2000 ms;
    // a non-numeric exp makes Long.parseLong throw NumberFormatException.
    Date expirationTime=new Date(expSecond * 1000L);
    Date currentTime=new Date();
    if (expirationTime.before(currentTime))
    {
      Logger.logError("token expired: The expiration time (" + expirationTime + ") is before the current time (" + currentTime + ").");
      return true;
    }
    
    Logger.logVerbose("token not expired: The expiration time (" + expirationTime + ") is after the current time (" + currentTime + ").");
    return false;
  }
  
  
  public String buildAuthorizationUrl(Connection con) throws OidcUrlException
  {
    ServerOptions oc=appContext.getServerOptions();
    // A local variable shadows the field here, so building the URL leaves getIdentityProvider
    // unchanged.
    OidcIdentityProv identityProvider=null;
    try
    {
      identityProvider=loadIdentityProvider(con);
    }
    catch (Exception ex)
    {
      Logger.logException(ex,"Cannot compose the ServerURL since the identity provider with name '" + providerName + "' cannot be found in the database");
    }
    if (identityProvider==null)
      return null;
    
    Map<String,String> parameters=new HashMap<>();
    
    String serverUrl;
    try
    {
      // The server URL is resolved per organization of the provider and sent as the resource_id
      // parameter.
      serverUrl=oc.getServerUrl(identityProvider.getOrgId()).toString();
    }
    catch (MalformedURLException e)
    {
      throw new OidcUrlException("Cannot compose the ServerURL since the Nimbus Auth Server base URL specified in the properties file is malformed: " + e.getMessage(),
          6);
    }
    parameters.put("resource_id",serverUrl);
    parameters.put("client_id",identityProvider.getClientId());
    parameters.put("response_type","code");
    parameters.put("response_mode","query");
    // A fresh random value per call, made URL-safe so it survives the query string unchanged; it
    // is also kept for the state cookie.
    state=StringUtils.makeUrlSafe(RandomTokenGenerator.generateToken());
    parameters.put("state",state);
    if (identityProvider.getAuthPrompt()!=null)
      parameters.put("prompt",identityProvider.getAuthPrompt());
    if (identityProvider.getAuthScope()!=null)
      parameters.put("scope",identityProvider.getAuthScope());
    // Prompt and scope are optional and simply omitted when unset, but the request cannot proceed
    // without a redirect URI.
    if (identityProvider.getRedirectUri()!=null)
      parameters.put("redirect_uri",identityProvider.getRedirectUri());
    else
    {
      String errorText="Cannot resolve the authorization url. The mandatory parameter 'redirect_uri' is null.";
      Logger.logError(errorText);
      throw new OidcUrlException(errorText, 6);
    }
    
    String parameterString=StringUtils.buildQueryString(parameters,true);
    
    // The query string is appended after a literal "?" to the provider's configured authorization
    // endpoint.
    return identityProvider.getAuthorizationUrl().concat("?" + parameterString);
  }
  
  
  /**
   * @return the cookie with the state of the last built authorization URL, to be sent with the redirect to it
   */
  public Cookie createStateCookie()
  {
    return new Cookie(STATE_COOKIE,state);
  }
  
  
  /**
   * @return whether the provider's callback carries the state that the browser got with the redirect to the provider
   */
  public static boolean isStateValid(HttpRequest3 request)
  {
    String returnedState=request.getParameter("state");
    // A missing state parameter fails the check, and so does a missing cookie, because equals
    // returns false for null.
    return returnedState!=null && returnedState.equals(request.getCookieValue(STATE_COOKIE));
  }
  
  
  public String buildLogoutUrl(Connection con) throws OidcUrlException
  {
    try
    {
      OidcIdentityProv identityProvider=loadIdentityProvider(con);
      if (identityProvider==null)
      {
        Logger.logError("Cannot compose the LogoutURL since the identity provider with name '" + providerName + "' cannot be found in the database.");
        return null;
      }
      
      String serverUrl=StringUtils.normalizeUrl(identityProvider.getTokenUrl());
      
      // The logout endpoint is derived from the token endpoint by replacing every "token"
      // substring, so ".../oauth2/token" becomes ".../oauth2/logout".
      serverUrl=serverUrl.replaceAll("token","logout");
      // After logout the provider sends the user back to the base URL configured for this provider
      // id, URL-encoded as a query value.
      String resolvedLogoutUri=serverUrl + "?post_logout_redirect_uri=" + StringUtils.urlEncode(OrgConfigDao.getBaseUrl(providerId));
      Logger.logVerbose("resolved Logout Uri: '" + resolvedLogoutUri + "'.");
      return resolvedLogoutUri;
    }
    catch (Exception ez)
    {
      // Any failure here, including a failed lookup, reaches the caller as an OidcUrlException
      // with code 6.
      Logger.logException(ez);
      throw new OidcUrlException(
          "Cannot compose the ServerURL since the identity provider with name '" + providerName + "' cannot be found in the database: " + ez.getMessage(),
          6);
    }
  }
  
  
  private final OidcIdentityProv loadIdentityProvider(Connection con)
  {
    List<OidcIdentityProv> identityProviders;
    try
    {
      identityProviders=identityProviderRepo.searchProviders(providerName, null, null, providerId, con);
    }
    catch (Exception e)
    {
      Logger.logException(e,"Could not get OIDC identity provider from datase");
      return null;
    }
    // Only the first match of the search is used.
    return identityProviders.get(0);
  }
  
  
  public OidcIdentityProv getIdentityProvider()
  {
    return identityProvider;
  }
  
  
  public Map<String,String> getUserAttributes()
  {
    // The live map is returned, so callers see and can change the flow's own attributes.
    return userAttributes;
  }
  
  
  public String getUserAttribute(String key)
  {
    return userAttributes.get(key);
  }
  
  
  public boolean isMicrosoftLogin()
  {
    boolean isMicrosoft=false;
    // Reads the field set by requestTokens, so it needs a successful token exchange first; the
    // check is a plain substring match on the authorization URL's host.
    if (getIdentityProvider().getAuthorizationUrl().contains("login.microsoftonline.com/"))
      isMicrosoft=true;
    return isMicrosoft;
  }
}
