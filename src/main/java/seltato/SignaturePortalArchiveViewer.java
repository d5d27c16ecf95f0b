/*
 * Archive role whose only endpoint is the view operation, which no other group in these files
 * lists.
 */
package seltato;

public class SignaturePortalArchiveViewer
  extends SignaturePortalArchiveRoleBase
{
  public SignaturePortalArchiveViewer()
  {
    super("SignaturePortal Archive Viewer", "50012614", "50012615", new String[] { "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive" });
  }
}
