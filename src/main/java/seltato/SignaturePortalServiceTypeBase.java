/*
 * Base for signature-portal user groups. It passes role, codes and endpoint names to
 * DefaultUserGroup and makes applicability depend on the portal-enabled flag, which subclasses
 * narrow or replace. findByEndpoint maps an endpoint name back to the first group in a fixed list
 * that grants it.
 */
package seltato;

import java.util.Arrays;
import java.util.Collection;

public abstract class SignaturePortalServiceTypeBase
  extends DefaultUserGroup
{
  /**
   * Builds new instances on every call, so each lookup pays for construction. The array order
   * decides which group wins when several grant the same name.
   */
  private static Collection<SignaturePortalServiceTypeBase> createTypes()
  {
    return Arrays.asList(new SignaturePortalServiceTypeBase[] { new SignaturePortalRemoteAdvancedSignature(), new SignaturePortalRemoteQualifiedSignature(), new SignaturePortalRemoteDigitalSealSignature(), new SignaturePortalLocalSimpleSignature(), new SignaturePortalLocalAdvancedSignature(), new SignaturePortalLocalQualifiedSignature(), new SignaturePortalLocalDigitalSealSignature(), new SignaturePortalBulkSignature(), new SignaturePortalTimestampGroup(), new SignaturePortalVerificationGroup(), new SignaturePortalGeneralSignature(), new SignaturePortalSecSignerUsage() });
  }
  
  public static SignaturePortalServiceTypeBase findByEndpoint(String endpoint)
  {
    // Scans in createTypes order and stops at the first match.
    for (SignaturePortalServiceTypeBase t : createTypes()) {
      if (t.dataProcessRights.contains(endpoint)) {
        return t;
      }
    }
    // Returned when no listed group grants the name, which includes names granted only by groups
    // left out of createTypes, such as the archive groups.
    return null;
  }
  
  /**
   * Package-private, so subclasses must live in seltato.
   */
  SignaturePortalServiceTypeBase(String role, String replUserCode, String accAdminCode, String... dataProcesses)
  {
    super(role, replUserCode, accAdminCode, dataProcesses);
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    return ctx.getConfig().isSignaturePortalEnabled();
  }
}
