/*
 * Portal group granting only local advanced signing; it follows the inherited portal-enabled flag,
 * and findByEndpoint can return it.
 */
package seltato;

public class SignaturePortalLocalAdvancedSignature
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalLocalAdvancedSignature()
  {
    super("SignaturePortal Local Advanced Signature", "50012585", "50012586", new String[] { "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature" });
  }
}
