/*
 * Portal group granting only general signing; applicability follows the inherited portal-enabled
 * flag, and createTypes includes it.
 */
package seltato;

public class SignaturePortalGeneralSignature
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalGeneralSignature()
  {
    super("SignaturePortal Signature General Signature", "70004243", "70004244", new String[] { "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature" });
  }
}
