/*
 * Userinfo error whose numeric code selects both an error name and an HTTP status: 1 gives
 * invalid_request and 400, 2 invalid_token and 401, 3 insufficient_scope and 403.
 */
package seltato;

public class UserInfoException extends Exception
{
  private int errorCode;
  
  
  public UserInfoException(String msg, int errorCode)
  {
    super(msg);
    this.errorCode=errorCode;
  }
  
  
  public UserInfoException(String msg, int errorCode, Throwable t)
  {
    super(msg,t);
    this.errorCode=errorCode;
  }
  
  
  /**
   * Any other code makes both this method and getHttpStatus throw IllegalArgumentException.
   */
  public String getErrorName()
  {
    switch (errorCode)
    {
      case 1:
        return "invalid_request";
      case 2:
        return "invalid_token";
      case 3:
        return "insufficient_scope";
      default:
        throw new IllegalArgumentException("OpenID Userinfo exception has error code "+errorCode);
    }
  }
  
  
  public int getHttpStatus()
  {
    switch (errorCode)
    {
      case 1:
        return 400;
      case 2:
        return 401;
      case 3:
        return 403;
      default:
        throw new IllegalArgumentException("OpenID Userinfo exception for HTTP code has error code "+errorCode);
    }
  }
}
