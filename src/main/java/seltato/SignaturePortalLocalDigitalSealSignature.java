/*
 * Portal group granting only local digital-seal signing; it follows the inherited portal-enabled
 * flag, and findByEndpoint can return it.
 */
package seltato;

public class SignaturePortalLocalDigitalSealSignature
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalLocalDigitalSealSignature()
  {
    super("SignaturePortal Local Digital Seal Signature", "50012589", "50012590", new String[] { "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature" });
  }
}
