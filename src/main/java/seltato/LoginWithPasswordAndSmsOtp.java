package seltato;

/**
 * Auth method definition whose isApplicable returns false for any context, so it never applies. It
 * does not override getLinkedLoginMethodNames.
 */
public class LoginWithPasswordAndSmsOtp
  extends DefaultAuthMethodDefinition
{
  public LoginWithPasswordAndSmsOtp()
  {
    super("Login with Password and SMS Otp", "50012569", "50012570", new String[] { "welroren.secsignid.rest.v2.SmsOtp.verifySmsOtp" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return false;
  }
}
