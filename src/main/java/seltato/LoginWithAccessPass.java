/*
 * Auth method definition that lists no endpoint names and applies only when the config enables
 * passwords; it links to login method id 1.
 */
package seltato;

import java.util.Collections;
import java.util.List;

public class LoginWithAccessPass
  extends DefaultAuthMethodDefinition
{
  public LoginWithAccessPass()
  {
    super("Login with AccessPass", "50012565", "50012566", new String[0]);
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return ctx.getConfig().isPasswordEnabled();
  }
  
  @Override
  protected List<Long> getLinkedLoginMethodNames()
  {
    // An immutable one-element list holding only id 1.
    return Collections.singletonList(Long.valueOf(1L));
  }
}
