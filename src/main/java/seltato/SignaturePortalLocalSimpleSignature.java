/*
 * Portal group granting only local simple signing; it follows the portal-enabled flag, and
 * findByEndpoint can return it.
 */
package seltato;

public class SignaturePortalLocalSimpleSignature
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalLocalSimpleSignature()
  {
    super("SignaturePortal Local Simple Signature", "50012587", "50012588", new String[] { "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature" });
  }
}
