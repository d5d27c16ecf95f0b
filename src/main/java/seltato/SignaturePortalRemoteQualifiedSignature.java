/*
 * Portal group granting only remote qualified signing. It applies only when both the portal and
 * remote signature are enabled, so portal on with remote off gives false.
 */
package seltato;

public class SignaturePortalRemoteQualifiedSignature
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalRemoteQualifiedSignature()
  {
    super("SignaturePortal Remote Qualified Signature", "50012583", "50012584", new String[] { "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return (super.isApplicable(ctx)) && (ctx.getConfig().isRemoteSignatureEnabled());
  }
}
