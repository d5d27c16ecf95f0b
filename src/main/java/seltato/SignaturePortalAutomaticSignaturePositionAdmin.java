/*
 * Group for managing automatic signature positions, covering create, details, list, update and
 * delete, plus reading the portal workflow configuration.
 */
package seltato;

public class SignaturePortalAutomaticSignaturePositionAdmin
  extends SignaturePortalServiceTypeBase
{
  public SignaturePortalAutomaticSignaturePositionAdmin()
  {
    super("SignaturePortal Automatic Signature Position Admin", "80003201", "80003202", new String[] { "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos", "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails", "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList", "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos", "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos", "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration" });
  }
  
  @Override
  protected boolean isApplicable(AppContext ctx)
  {
    // Replaces the base rule instead of extending it, so only the auto-sig-pos flag counts. The
    // group applies even with the portal disabled and never applies without this flag. createTypes
    // does not build it, so findByEndpoint never returns it.
    return ctx.getConfig().isAutoSigPosEnabled();
  }
}
