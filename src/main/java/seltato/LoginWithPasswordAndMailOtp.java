/*
 * Auth method definition that grants the OTP verify endpoint. It is gated on the mail-OTP flag
 * rather than the password flag and links to login method id 4.
 */
package seltato;

import java.util.Collections;
import java.util.List;

public class LoginWithPasswordAndMailOtp
  extends DefaultAuthMethodDefinition
{
  public LoginWithPasswordAndMailOtp()
  {
    super("Login with Password and MailOtp", "50012571", "50012572", new String[] { "welroren.secsignid.rest.v2.OTP.verifyOTP" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return ctx.getConfig().isMailOtpEnabled();
  }
  
  @Override
  protected List<Long> getLinkedLoginMethodNames()
  {
    // An immutable one-element list holding only id 4.
    return Collections.singletonList(Long.valueOf(4L));
  }
}
