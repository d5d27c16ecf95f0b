/*
 * Narrow signature-portal group with only the two verification-result reads. Its applicability is
 * inherited, so it follows the portal-enabled flag.
 */
package seltato;

public class SignaturePortalApiSigVerification
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalApiSigVerification()
  {
    super("SignaturePortalApiSigVerification", "70099002", "70099003", new String[] { "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails" });
  }
}
