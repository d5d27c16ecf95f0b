/*
 * Declares a DefaultUserGroup profile from a label, two numeric strings and five SecSignId block,
 * unblock and detail method names, and overrides isApplicable to return false for every session.
 */
package seltato;

public class SupportAccountProfile extends DefaultUserGroup {

  public SupportAccountProfile()
  {
    super("SupportAccount", "50012575", "50012576",
        "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
        "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
        "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
        "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices",
        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode"
        );
  }

  @Override
  protected boolean isApplicable(AppContext dbSession)
  {
    return false;
  }
}
