/*
 * Portal group granting only bulk signing; applicability is inherited from the portal-enabled
 * flag, and createTypes includes it.
 */
package seltato;

public class SignaturePortalBulkSignature
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalBulkSignature()
  {
    super("SignaturePortal Bulk Signature", "50012735", "50012736", new String[] { "welroren.secsignid.rest.signatureportal.v1.Bulk.Signature" });
  }
}
