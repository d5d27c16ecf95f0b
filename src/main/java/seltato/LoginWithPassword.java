/*
 * Auth method definition that grants the single v2 login endpoint. It applies only when passwords
 * are enabled and links to login method id 2.
 */
package seltato;

import java.util.Collections;
import java.util.List;

public class LoginWithPassword
  extends DefaultAuthMethodDefinition
{
  public LoginWithPassword()
  {
    super("Login with Password", "50012567", "50012568", new String[] { "welroren.secsignid.rest.v2.Login.login" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return ctx.getConfig().isPasswordEnabled();
  }
  
  @Override
  protected List<Long> getLinkedLoginMethodNames()
  {
    // An immutable one-element list holding only id 2.
    return Collections.singletonList(Long.valueOf(2L));
  }
}
