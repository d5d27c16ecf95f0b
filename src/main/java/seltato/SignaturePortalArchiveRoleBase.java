/*
 * Base for archive roles that passes its arguments straight to the portal base. It replaces the
 * portal-only check with one that also requires the archive flag.
 */
package seltato;

public abstract class SignaturePortalArchiveRoleBase
  extends SignaturePortalServiceTypeBase
{
  SignaturePortalArchiveRoleBase(String archiveRoleName, String replUserCode, String accAdminCode, String... endpoints)
  {
    super(archiveRoleName, replUserCode, accAdminCode, endpoints);
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    // Both flags must be true: for example, portal on but archive off gives false.
    return (ctx.getConfig().isSignaturePortalEnabled()) && (ctx.getConfig().isArchiveEnabled());
  }
}
