/*
 * Portal group granting only remote advanced signing. It applies only when both the portal and
 * remote signature are enabled, so portal on with remote off gives false.
 */
package seltato;

public class SignaturePortalRemoteAdvancedSignature
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalRemoteAdvancedSignature()
  {
    super("SignaturePortal Remote Advanced Signature", "50012599", "50012600", new String[] { "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return (super.isApplicable(ctx)) && (ctx.getConfig().isRemoteSignatureEnabled());
  }
}
