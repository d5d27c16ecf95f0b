/*
 * Checked OAuth error with a numeric code that maps to an OAuth error name, plus an optional
 * redirect URI and state; buildRedirectUri appends these as query parameters so the error can be
 * sent back by redirect.
 */
package seltato;

import java.util.Objects;

public class OAuthException extends Exception
{
  private int errorCode;
  private String redirectUri;
  private String state;
  
  
  public OAuthException(String msg, int errorCode, String redirectUri, String state)
  {
    super(msg);
    this.errorCode=errorCode;
    this.redirectUri=redirectUri;
    this.state=state;
  }
  
  
  public OAuthException(String msg, int errorCode, String redirectUri, String state, Throwable t)
  {
    super(msg,t);
    this.errorCode=errorCode;
    this.redirectUri=redirectUri;
    this.state=state;
  }
  
  
  /**
   * Without a redirect URI, hasRedirectUri is false and buildRedirectUri throws
   * NullPointerException.
   */
  public OAuthException(String msg, int errorCode)
  {
    this(msg,errorCode,null,null);
  }
  
  
  public OAuthException(String msg, int errorCode, Throwable t)
  {
    this(msg,errorCode,null,null,t);
  }
  
  
  public boolean hasRedirectUri()
  {
    return null!=redirectUri;
  }
  
  
  public String buildRedirectUri()
  {
    Objects.requireNonNull(redirectUri,"Cannot append OAuth error code to the redirect-URI since the redirect-URI is null.");
    
    String ret=redirectUri;
    if (ret.indexOf('?')>0)
      ret+='&';
    else
      ret+='?';
    
    ret+="error="+getErrorName();
    
    if (null!=state)
      ret+="&state="+state;
    
    return ret;
  }
  
  
  public String getErrorName()
  {
    // Codes 1 to 10 have names; any other code, including 0, throws IllegalArgumentException, and
    // so does buildRedirectUri.
    switch (errorCode)
    {
      case 1:
        return "invalid_request";
      case 2:
        return "unauthorized_client";
      case 3:
        return "access_denied";
      case 4:
        return "unsupported_response_type";
      case 5:
        return "invalid_scope";
      case 6:
        return "server_error";
      case 7:
        return "temporarily_unavailable";
      case 8:
        return "invalid_client";
      case 9:
        return "invalid_grant";
      case 10:
        return "unsupported_grant_type";
      default:
        throw new IllegalArgumentException("OAuthException has error code "+errorCode);
    }
  }
}
