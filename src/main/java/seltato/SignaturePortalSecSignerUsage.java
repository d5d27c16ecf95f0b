/*
 * Portal group granting only the signer-usage signature endpoint. Both the inherited portal check
 * and the config's isSecSignerEnabled flag must be true for it to apply.
 */
package seltato;

public class SignaturePortalSecSignerUsage
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalSecSignerUsage()
  {
    super("SignaturePortal SecSigner Usage", "70004239", "70004240", new String[] { "welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return (super.isApplicable(ctx)) && (ctx.getConfig().isSecSignerEnabled());
  }
}
