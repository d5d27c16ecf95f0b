/*
 * Pairs a login method with an identifier and exposes the method's numeric code.
 */
package seltato;

public class LoginMethodRef
{
  private LoginMethod2 loginType;
  private String identifier;
  
  public LoginMethodRef(LoginMethod2 loginType, String identifier)
  {
    this.loginType=loginType;
    this.identifier=identifier;
  }
  
  
  /**
   * A null login type fails here with NullPointerException, not in the constructor.
   */
  public Long getLoginTypeId()
  {
    return this.loginType.getCode();
  }
  
  
  public String getIdentifier()
  {
    return identifier;
  }
}
