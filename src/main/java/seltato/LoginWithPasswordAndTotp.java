/*
 * Auth method definition with no endpoint names that is gated on the TOTP flag and links to login
 * method id 5.
 */
package seltato;

import java.util.Collections;
import java.util.List;

public class LoginWithPasswordAndTotp
  extends DefaultAuthMethodDefinition
{
  public LoginWithPasswordAndTotp()
  {
    super("Login with Password and TOTP", "50012573", "50012574", new String[0]);
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return ctx.getConfig().isTotpEnabled();
  }
  
  @Override
  protected List<Long> getLinkedLoginMethodNames()
  {
    // An immutable one-element list holding only id 5.
    return Collections.singletonList(Long.valueOf(5L));
  }
}
