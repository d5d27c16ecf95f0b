/*
 * Archive role allowed only to create portfolio archives; it applies when both the portal and the
 * archive are enabled.
 */
package seltato;

public class SignaturePortalArchiveUser
  extends SignaturePortalArchiveRoleBase
{
  public SignaturePortalArchiveUser()
  {
    super("SignaturePortal Archive User", "50012610", "50012611", new String[] { "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive" });
  }
}
