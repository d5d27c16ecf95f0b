/*
 * Portal group granting only remote digital-seal signing. It requires both the portal-enabled and
 * remote-signature flags, so portal on with remote off gives false.
 */
package seltato;

public class SignaturePortalRemoteDigitalSealSignature
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalRemoteDigitalSealSignature()
  {
    super("SignaturePortal Remote Digital Seal Signature", "50012597", "50012598", new String[] { "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return (super.isApplicable(ctx)) && (ctx.getConfig().isRemoteSignatureEnabled());
  }
}
