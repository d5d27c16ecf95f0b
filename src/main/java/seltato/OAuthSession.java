package seltato;

import java.util.Objects;

import welroren.mobile.bo.OidcClient;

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
  
  
  public OAuthSession(String sessionId, String accessToken, String authCode, String refreshToken, String idToken, OidcClient oidcClient, Boolean remember, Long lifetime)
  {
    this.sessionId=sessionId;
    this.accessToken=accessToken;
    if (null!=authCode)
      this.authCode=new AuthorizationCode(this,authCode);
    this.refreshToken=refreshToken;
    this.idToken=idToken;
    this.oidcClient=oidcClient;
    Objects.requireNonNull(oidcClient,"oidcClient to construct a OAuthToken is null.");
    this.remember=remember;
    this.lifetime=lifetime;
  }
  
  
  public String getSessionId()
  {
    return sessionId;
  }
  
  
  public String getAccessToken()
  {
    return accessToken;
  }
  
  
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
