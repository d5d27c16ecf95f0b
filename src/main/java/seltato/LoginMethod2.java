/*
 * Maps each login method to a numeric code and tells whether a stored login type code is an
 * external login.
 */
package seltato;

import java.util.Objects;

public enum LoginMethod2
{
  APP(0l),
  SIGNUP(1l),
  SAML(2l),
  LDAP(3l),
  OIDC(4l),
  IMPORT(5l),
  DASHBOARD(6l),
  API(7l),
  OTHER(10l);
  
  private final Long code;
  
  
  LoginMethod2(Long code)
  {
    this.code=code;
  }
  
  
  public Long getCode()
  {
    return code;
  }
  
  
  /**
   * Only codes 2 (SAML) and 4 (OIDC) give true; Objects.equals makes a null code give false.
   */
  public static boolean isExternalLogin(Long login_type)
  {
    if (Objects.equals(login_type, SAML.getCode())
        || Objects.equals(login_type, OIDC.getCode()))
    {
      return true;
    }
    return false;
  }
}
