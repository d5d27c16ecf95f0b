/*
 * Defines a DefaultUserGroup whose whole content is the argument list of its no-argument
 * constructor: a label, two numeric strings and 76 fully qualified REST method names. The names
 * cover SecSignId user management, user groups, contingent history, sign-up, soft sign units,
 * certificate profiles, trust centers, profile and user configuration, SMS provider settings,
 * remote signature configuration and providers, signature annotations, signature portal workflows
 * and contact directory configuration. No isApplicable override is declared, so unlike
 * SupportAccountProfile and UserGroupAdminProfile it keeps whatever check DefaultUserGroup
 * supplies.
 */
package seltato;

/**
 * No fields or overrides are added, so an instance differs from a plain DefaultUserGroup only
 * through the constructor arguments, and every instance receives the same literal values.
 */
public class TenantAdminProfile extends DefaultUserGroup {

  /**
   * Takes no parameters and reads no runtime state, so two instances built at any time are
   * configured identically; the only way to change this profile's scope is to edit the list passed
   * below.
   */
  public TenantAdminProfile()
  {
    // Each entry is a plain string of the form package.Class.method, so the compiler does not
    // check it against any real class or method, and a misspelled or renamed name still compiles.
    // The entries span three prefixes, rest.v1, rest.v2 and rest.signatureportal.v1, and each must
    // carry the right one. Compared with UserAdminProfile, this list uses SecSignId.getUserList
    // instead of User.getUserList, lacks updateLoginType and SecSignId.updateUserRole, and adds
    // updateTenantUserRole; no entry appears twice.
    super("Tenant Administrator", "69002004", "69002005",
          "welroren.secsignid.rest.v1.SecSignId.getUserList",
          "welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
          "welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
          "welroren.secsignid.rest.v1.SecSignId.getUserDetails",
          "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
          "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
          "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
          "welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber",
          "welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
          "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
          "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",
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
          "welroren.secsignid.rest.v1.SecSignId.updateTenantUserRole",
          "welroren.secsignid.rest.v1.UserGroup.getGroupList",
          "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
          "welroren.secsignid.rest.v1.UserGroup.createUserGroup",
          "welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
          "welroren.secsignid.rest.v1.UserGroup.updateUserGroup",
          "welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory",
          "welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration",
          "welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
          "welroren.secsignid.rest.v1.SignUp.getSignUpRequestList",
          "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
          "welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration",
          "welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration",
          "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
          "welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList",
          "welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
          "welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
          "welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
          "welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
          "welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",
          "welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",
          "welroren.secsignid.rest.v1.CertProfile.getCertProfileList",
          "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
          "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails",
          "welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter",
          "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
          "welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration",
          "welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
          "welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration",
          "welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
          "welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings",
          "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
          "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration",
          "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
          "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails",
          "welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
          "welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
          "welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider",
          "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
          "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
          "welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
          "welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration",
          "welroren.secsignid.rest.v1.ContactDirConfig.getConfig",
          "welroren.secsignid.rest.v1.ContactDirConfig.updateConfig"
        );
  }
}
