/*
 * Token value bound to its OAuth session and stamped at construction with the current time in
 * epoch milliseconds.
 */
package seltato;

import java.util.Objects;

public class OAuthToken
{
  private OAuthSession session;
  private String value;
  private long createdAt=System.currentTimeMillis();
  
  
  public OAuthToken(OAuthSession oAuthSession, String value)
  {
    this.session=oAuthSession;
    // The fields are assigned before the checks, but a null session or value still aborts
    // construction with NullPointerException.
    Objects.requireNonNull(oAuthSession,"oAuthSession to construct an OAuthToken is null.");
    this.value=value;
    Objects.requireNonNull(value,"value to construct an OAuthToken is null.");
  }
  
  
  public OAuthSession getSession()
  {
    return session;
  }
  
  
  public String getValue()
  {
    return value;
  }
  
  
  public long getCreatedAt()
  {
    return createdAt;
  }
}
