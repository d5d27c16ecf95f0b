/*
 * Auth method definition with no endpoint names that applies only when passwords are enabled and
 * links to login method id 3.
 */
package seltato;

import java.util.Collections;
import java.util.List;

public class LoginWithPasswordAndAccessPass
  extends DefaultAuthMethodDefinition
{
  public LoginWithPasswordAndAccessPass()
  {
    super("Login with Password and AccessPass", "50012708", "50012709", new String[0]);
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return ctx.getConfig().isPasswordEnabled();
  }
  
  @Override
  protected List<Long> getLinkedLoginMethodNames()
  {
    // An immutable one-element list holding only id 3, distinct from the ids used by the other
    // login definitions here.
    return Collections.singletonList(Long.valueOf(3L));
  }
}
