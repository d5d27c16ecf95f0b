/*
 * Authorization code token that counts its uses; isReused becomes true once incrementUseCount has
 * run twice.
 */
package seltato;

public class AuthorizationCode extends OAuthToken
{
  private int useCount;
  
  
  public AuthorizationCode(OAuthSession oAuthSession, String value)
  {
    super(oAuthSession, value);
  }
  
  
  public void incrementUseCount()
  {
    this.useCount++;
  }
  
  
  public boolean isReused()
  {
    return this.useCount>1;
  }
}
