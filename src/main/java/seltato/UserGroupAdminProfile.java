/*
 * Passes a label, two numeric strings and eleven method names to DefaultUserGroup: eight UserGroup
 * operations plus role updates through User, SecSignId and PINAccount. It then reports itself not
 * applicable for any session.
 */
package seltato;

public class UserGroupAdminProfile extends DefaultUserGroup {

  public UserGroupAdminProfile()
  {
    super("UserGroupAdmin", "50012561", "50012562",
        "welroren.secsignid.rest.v1.UserGroup.getGroupList",
        "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
        "welroren.secsignid.rest.v1.UserGroup.createUserGroup",
        "welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
        "welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses",
        "welroren.secsignid.rest.v1.UserGroup.updateIpRanges",
        "welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems",
        "welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",
        "welroren.secsignid.rest.v1.User.updateUserRole",
        "welroren.secsignid.rest.v1.SecSignId.updateUserRole",
        "welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole"
        );
  }

  @Override
  protected boolean isApplicable(AppContext dbSession)
  {
    // The session argument is ignored and the result is always false, the same as in
    // SupportAccountProfile.
    return false;
  }

}
