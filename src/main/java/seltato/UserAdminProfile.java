/*
 * Builds a SecSignIdApiTask whose method list is the superclass's requiredMethods followed by 38
 * further names covering User and SecSignId user management, group listing, SPSignatureImage
 * signature-image operations and read-only profile and user configuration. The combined array is
 * prepared once in a static field and then handed to the superclass by the no-argument
 * constructor, together with a label and two numeric strings.
 */
package seltato;

import java.util.stream.Stream;

/**
 * Extends SecSignIdApiTask directly rather than DefaultUserGroup, so it has no isApplicable
 * override of its own to consider.
 */
public class UserAdminProfile extends SecSignIdApiTask {

  /**
   * Built during class initialization, before any constructor runs, because the constructor's
   * first statement must be the super call. Stream.concat keeps order, so the requiredMethods
   * entries come first and the 38 listed names follow; duplicates are not removed, so a name
   * present in both would appear twice. Every instance is passed this same array object.
   */
  private static final String[] userAdminPermissions = Stream.concat(
      Stream.of(requiredMethods), Stream.of(
          "welroren.secsignid.rest.v1.User.getUserList",
          "welroren.secsignid.rest.v1.User.getUserDetails",
          "welroren.secsignid.rest.v1.User.updateUserStatus",
          "welroren.secsignid.rest.v1.User.updateUserRole",
          "welroren.secsignid.rest.v1.User.deleteUser",
          "welroren.secsignid.rest.v1.UserGroup.getGroupList",
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
          "welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
          "welroren.secsignid.rest.v1.SecSignId.updateUserRole",
          "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
          "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
          "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
          "welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber",
          "welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
          "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
          "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",
          "welroren.secsignid.rest.v1.SecSignId.updateLoginType",
          "welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
          "welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
          "welroren.secsignid.rest.v1.SecSignId.enableRestoration",
          "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
          "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
          "welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
          "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
          "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
          "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
          "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
          "welroren.secsignid.rest.v1.SecSignId.updateExtData",
          "welroren.secsignid.rest.v1.SecSignId.updateTotpSecret",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
          "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
          "welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration"
    )).toArray(String[]::new);

  public UserAdminProfile()
  {
    // The prepared array fills the superclass's trailing method-name parameter in one argument.
    // The numeric strings are the same pair that UserGroupAdminProfile passes.
    super("UserAdmin", "50012561", "50012562", userAdminPermissions);
  }

}
