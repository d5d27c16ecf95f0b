/*
 * Archive role granting create, get, processed-status update and make-available on portfolio
 * archives. Applicability comes from the archive base, which needs both the portal and the archive
 * enabled.
 */
package seltato;

public class SignaturePortalArchiveMaintainer
  extends SignaturePortalArchiveRoleBase
{
  public SignaturePortalArchiveMaintainer()
  {
    super("SignaturePortal Archive Maintainer", "50012612", "50012613", new String[] { "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive", "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive", "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus", "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable" });
  }
}
