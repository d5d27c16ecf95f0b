/*
 * Signature-portal group limited to reading portfolio details and verification results and to
 * downloading a portfolio, its protocol and its verification report. It applies whenever the
 * portal is enabled.
 */
package seltato;

public class SignaturePortalApiPortfolioDownload
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalApiPortfolioDownload()
  {
    super("SignaturePortalApiPortfolioDownload", "70099004", "70099005", new String[] { "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol", "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport" });
  }
}
