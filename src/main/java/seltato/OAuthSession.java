package seltato;

import java.util.Objects;

import welroren.mobile.bo.OidcClient;

/**
 * State of one OAuth/OIDC authorization: the issued tokens, the authorization code and the data of
 * the authorization request (subject, nonce, PKCE challenge, LDAP connector).
 */
public class OAuthSession
{
  private String sessionId;
  private String accessToken;
  private String refreshToken;
  private String idToken;
  private OidcClient oidcClient;
  private AuthorizationCode authCode;
  private Boolean remember;
  private Long lifetime;
  private String subject;
  private String nonce;
  private String codeChallenge;
  private Long ldapConnectorId;
  
  
  public OAuthSession(String sessionId, String accessToken, String authCode, String refreshToken, String idToken, OidcClient oidcClient, Boolean remember, Long lifetime)
  {
    this.sessionId=sessionId;
    this.accessToken=accessToken;
    // The code object refers back to this session, so it is built here. A null code leaves the
    // session without one; see hasAuthCode.
    if (null!=authCode)
      this.authCode=new AuthorizationCode(this,authCode);
    this.refreshToken=refreshToken;
    this.idToken=idToken;
    this.oidcClient=oidcClient;
    // The fields are assigned before this check, but a null client still fails the construction
    // with NullPointerException.
    Objects.requireNonNull(oidcClient,"oidcClient to construct a OAuthToken is null.");
    this.remember=remember;
    this.lifetime=lifetime;
  }
  
  
  /**
   * Creates the session of a user's authorization at an OpenID Connect client.
   * @param userName the user (SecSign ID) the tokens are issued for
   * @param subject the login hint of the authorization request, may be null
   * @param nonce the nonce of the authorization request, put into the ID token, may be null
   * @param codeChallenge the PKCE code challenge of the authorization request, may be null
   * @param oidcClient the client
   * @param remember whether the user's key is a hardware or software key, may be null
   * @param ldapConnectorId the LDAP directory the user logged in with, may be null
   * @param authCode the authorization code issued for this session
   * @param lifetime the lifetime of the access token in seconds
   */
  public OAuthSession(String userName, String subject, String nonce, String codeChallenge, OidcClient oidcClient, Boolean remember, Long ldapConnectorId, String authCode, Long lifetime)
  {
    // Starts without access, ID and refresh tokens; setTokens fills them in.
    this(userName, null, authCode, null, null, oidcClient, remember, lifetime);
    this.subject=subject;
    this.nonce=nonce;
    this.codeChallenge=codeChallenge;
    this.ldapConnectorId=ldapConnectorId;
  }
  
  
  /**
   * Gets the user the tokens of this session are issued for; the same as the session ID.
   */
  public String getUserName()
  {
    return sessionId;
  }
  
  
  public String getSubject()
  {
    return subject;
  }
  
  
  public String getNonce()
  {
    return nonce;
  }
  
  
  public String getCodeChallenge()
  {
    return codeChallenge;
  }
  
  
  public Long getLdapConnectorId()
  {
    return ldapConnectorId;
  }
  
  
  /**
   * Sets the tokens issued for this session.
   */
  void setTokens(String accessToken, String idToken, String refreshToken)
  {
    this.accessToken=accessToken;
    this.idToken=idToken;
    this.refreshToken=refreshToken;
  }
  
  
  public boolean hasAuthCode()
  {
    return null!=authCode;
  }
  
  
  public String getSessionId()
  {
    return sessionId;
  }
  
  
  public String getAccessToken()
  {
    return accessToken;
  }
  
  
  /**
   * Throws NullPointerException when the session has no code, so call hasAuthCode first.
   */
  public AuthorizationCode getAuthCode()
  {
    Objects.requireNonNull(authCode,"authCode in OAuthToken is null.");
    return authCode;
  }
  
  
  public Boolean getRemember()
  {
    return remember;
  }
  
  
  public Long getLifetime()
  {
    return lifetime;
  }
  
  
  public String getRefreshToken()
  {
    return refreshToken;
  }
  
  
  public String getIdToken()
  {
    return idToken;
  }
  
  
  public OidcClient getOidcClient()
  {
    return oidcClient;
  }
}
