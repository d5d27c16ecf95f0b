/*
 * Auth method definition that grants the FIDO authenticate endpoint. It is gated on the FIDO flag,
 * not the password flag, and links to login method id 6.
 */
package seltato;

import java.util.Collections;
import java.util.List;

public class LoginWithPasswordAndFido
  extends DefaultAuthMethodDefinition
{
  public LoginWithPasswordAndFido()
  {
    super("Login with Password and Fido", "50012563", "50012564", new String[] { "welroren.secsignid.rest.v2.FIDO.authenticate" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return ctx.getConfig().isFidoEnabled();
  }
  
  @Override
  protected List<Long> getLinkedLoginMethodNames()
  {
    // An immutable one-element list holding only id 6.
    return Collections.singletonList(Long.valueOf(6L));
  }
}
