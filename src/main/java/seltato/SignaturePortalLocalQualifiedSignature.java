/*
 * Portal group granting only local qualified signing; it follows the inherited portal-enabled
 * flag, and findByEndpoint can return it.
 */
package seltato;

public class SignaturePortalLocalQualifiedSignature
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalLocalQualifiedSignature()
  {
    super("SignaturePortal Local Qualified Signature", "50012593", "50012594", new String[] { "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature" });
  }
}
