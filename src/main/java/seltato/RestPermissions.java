/*
 * Collects fully qualified REST method names into named string arrays, one array for each group of
 * related operations, so a whole group can be passed around as a unit. The interface holds only
 * constants. Every field is implicitly public, static and final, but the arrays themselves stay
 * mutable, so writing into an element changes it for every reader. Several groups overlap. For
 * example, userStatusMethods holds exactly the five entries of secSignIdStatusMethods followed by
 * the six of userAccountStatusMethods, and every entry of stripeMethods also appears in
 * configurationMethods. Most names follow package, class and method, with v1, v2, portal and
 * signatureportal segments in the package part.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

/**
 * The interface has no methods, so implementing it only brings these arrays into scope without the
 * interface name as a qualifier.
 */
public interface RestPermissions {
  /**
   * Four operations that update, delete, block or unblock mobile devices, all on the v1 SecSignId
   * class.
   */
  String[] mobileDeviceMethods = {
    "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
    "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices",
    "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices",
    "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices"
  };

  /**
   * The union of the two status groups below, in the same order: first the five SecSignId entries
   * of secSignIdStatusMethods, then the six User and PINAccount entries of
   * userAccountStatusMethods. A status entry added to either of those groups has to be added here
   * as well to keep the union complete.
   */
  String[] userStatusMethods = {
    "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
    "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
    "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
    "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
    "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically",
    "welroren.secsignid.rest.v1.User.updateUserStatus", "welroren.secsignid.rest.v1.User.lockUser",
    "welroren.secsignid.rest.v1.User.unlockUser",
    "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
    "welroren.secsignid.rest.v1.PINAccount.lockUser", "welroren.secsignid.rest.v1.PINAccount.unlockUser"
  };

  /**
   * Status changes on User and PINAccount accounts only. Both classes contribute lockUser and
   * unlockUser, so some entries share a method name and differ only by class.
   */
  String[] userAccountStatusMethods = {
    "welroren.secsignid.rest.v1.User.updateUserStatus", "welroren.secsignid.rest.v1.User.lockUser",
    "welroren.secsignid.rest.v1.User.unlockUser",
    "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus",
    "welroren.secsignid.rest.v1.PINAccount.lockUser", "welroren.secsignid.rest.v1.PINAccount.unlockUser"
  };

  /**
   * Status changes on SecSign IDs only, ranging from the generic updateUserStatus to irrevocable
   * and inactivity-based locks.
   */
  String[] secSignIdStatusMethods = {
    "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
    "welroren.secsignid.rest.v1.SecSignId.blockSecSignID",
    "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID",
    "welroren.secsignid.rest.v1.SecSignId.lockIrrevocably",
    "welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically"
  };

  /**
   * Password operations on a SecSign ID, with the unverified update listed as its own entry beside
   * the verified one.
   */
  String[] passwordMethods = {
    "welroren.secsignid.rest.v1.SecSignId.resetUserPassword",
    "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
    "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified"
  };

  /**
   * Updates of the six external identifier attributes of a SecSign ID, one method for each
   * attribute.
   */
  String[] extAttributeMethods = {
    "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
    "welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
    "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
    "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
    "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
    "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber"
  };

  /**
   * Thirty detail getters for a SecSign ID. All but the last are v1 SecSignId methods, and the
   * last is the v2 UserContingent getter. getUsersSignatureImages and getUserShippingAddress do
   * not start with getUserDetails, so a prefix match would miss them.
   * getUserDetailsTimestampQuotas is one of the permissions that TimestampQuotaResource.executeGet
   * checks, but the plain getUserDetails name it checks first is not in this array.
   */
  String[] userDetailsMethods = {
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates",
    "welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
    "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber",
    "welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress",
    "welroren.secsignid.rest.v2.UserContingent.getUserContingent"
  };

  /**
   * SecSign ID person data writes. Each entry also appears in one of the arrays below:
   * updateUserPersonData in userPersonDataMethods and deleteUserContact in deleteContactMethods.
   */
  String[] personDataMethods = {
    "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
    "welroren.secsignid.rest.v1.SecSignId.deleteUserContact"
  };

  /**
   * Profile data writes, pairing the general profile update with the mobile phone number update.
   */
  String[] profileDataMethods = {
    "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
    "welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber"
  };

  /**
   * The same person data update on User and on SecSignId, so one group covers both classes.
   */
  String[] userPersonDataMethods = {
    "welroren.secsignid.rest.v1.User.updateUserPersonData",
    "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData"
  };

  /**
   * Contact deletion on both SecSignId and User, built the same way as userPersonDataMethods.
   */
  String[] deleteContactMethods = {
    "welroren.secsignid.rest.v1.SecSignId.deleteUserContact",
    "welroren.secsignid.rest.v1.User.deleteUserContact"
  };

  /**
   * Read access to a filled-in form: the instance, its components, its fields and its field
   * values. The component and field getters also appear in formDetailMethods.
   */
  String[] formInstanceDetailMethods = {
    "welroren.secsignid.rest.v1.FormInstance.getFormInstanceDetails",
    "welroren.secsignid.rest.v1.FormComponent.getFormComponentDetails",
    "welroren.secsignid.rest.v1.Field.getFieldDetails",
    "welroren.secsignid.rest.v1.FormFieldValue.getFormFieldValueDetails"
  };

  /**
   * Read access to a form definition: the form, component and field getters, without the instance
   * and field value getters of formInstanceDetailMethods.
   */
  String[] formDetailMethods = {
    "welroren.secsignid.rest.v1.Form.getFormDetails",
    "welroren.secsignid.rest.v1.FormComponent.getFormComponentDetails",
    "welroren.secsignid.rest.v1.Field.getFieldDetails"
  };

  /**
   * Creation of a form and its parts, one create method for each class.
   */
  String[] formCreateMethods = {
    "welroren.secsignid.rest.v1.Form.createForm",
    "welroren.secsignid.rest.v1.FormComponent.createFormComponent",
    "welroren.secsignid.rest.v1.Field.createField",
    "welroren.secsignid.rest.v1.Component.createComponent"
  };

  /**
   * List and detail reads of automatic signature positions. The list getter also appears in
   * signaturePortalConfigMethods.
   */
  String[] autoSigPosMethods = {
    "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
    "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails"
  };

  /**
   * The two ways to start a workflow, directly or from a template. useWorkflowTemplate is also the
   * last entry of workflowTemplateMethods.
   */
  String[] workflowStartMethods = {
    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
    "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"
  };

  /**
   * Full workflow template management: list, create, update, delete and use.
   */
  String[] workflowTemplateMethods = {
    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate"
  };

  /**
   * A mixed configuration group, written with an explicit new String[] that the language treats
   * the same as the short form used elsewhere. It spans v1 and v2 classes plus one name outside
   * the secsignid packages. Although most entries are getters, it also holds writes such as
   * updateFourEyesConfiguration, updateConfigScriptConfiguration, the two identity provider
   * inserts and ContactDirConfig.updateConfig, so it is not a read-only group.
   */
  String[] configurationMethods = new String[]{
    "welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration",
    "welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration",
    "welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList",
    "welroren.notifications.getAdminNotifications",
    "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
    "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList",
    "welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
    "welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList",
    "welroren.secsignid.rest.v1.Licence.getLicenceInfo",
    "welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerInfo",
    "welroren.secsignid.rest.v1.Task.getTaskList",
    "welroren.secsignid.rest.v1.Organization.getOrganizationList",
    "welroren.secsignid.rest.v1.Property.getAllProperties",
    "welroren.secsignid.rest.v1.Schedule.getServerScheduleList",
    "welroren.secsignid.rest.v2.ConnectionTest", "welroren.secsignid.rest.v2.Device.getList",
    "welroren.secsignid.rest.v2.PushNotificationSettings.getSettings",
    "welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
    "welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList",
    "welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs",
    "welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList",
    "welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings",
    "welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData",
    "welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest",
    "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
    "welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
    "welroren.secsignid.rest.v1.ConfigExchange.exchangeConfigurations",
    "welroren.secsignid.rest.v1.DataItem.getDataItemList",
    "welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration",
    "welroren.secsignid.rest.v2.EidConfiguration.getSettings",
    "welroren.secsignid.rest.v2.DataDeletionHistory.getHistory",
    "welroren.secsignid.rest.v2.StripeConfiguration.getSettings",
    "welroren.secsignid.rest.v2.StripeTransaction.getTransactions",
    "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings",
    "welroren.secsignid.rest.v2.InvoicePayment.getInvoices",
    "welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin",
    "welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin",
    "welroren.secsignid.rest.v1.ContactDirConfig.getConfig",
    "welroren.secsignid.rest.v1.ContactDirConfig.updateConfig"
  };

  /**
   * One declaration defines two arrays: signaturePortalConfigMethods ends at the brace before the
   * comma, and enrollmentMethods follows with the same type and implicit modifiers. The first
   * covers signature portal, remote signature, certificate, seal and sign configuration reads. The
   * second covers user import, duplicate check, person data types and sign-up entries.
   */
  String[] signaturePortalConfigMethods = {
    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration",
    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
    "welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic",
    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList",
    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
    "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList",
    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList",
    "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList",
    "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
    "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList",
    "welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
    "welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.getRemoteSignatureHistoryConfiguration",
    "welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration",
    "welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList",
    "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
    "welroren.secsignid.rest.v1.SealConfig.getSealConfigList",
    "welroren.secsignid.rest.v1.SignConfig.getSignConfigList",
    "welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList",
    "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList",
    "welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList"},
    enrollmentMethods = {
    "welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile",
    "welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory",
    "welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration",
    "welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList",
    "welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration",
    "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
    "welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
    "welroren.secsignid.rest.v1.SignUp.getSignUpRequestList"
  };

  /**
   * Create and update operations for seal and sign configurations, with no delete. The matching
   * list getters are in signaturePortalConfigMethods.
   */
  String[] sealSignConfigMethods = {
    "welroren.secsignid.rest.v1.SealConfig.createSealConfig",
    "welroren.secsignid.rest.v1.SealConfig.updateSealConfig",
    "welroren.secsignid.rest.v1.SignConfig.createSignConfig",
    "welroren.secsignid.rest.v1.SignConfig.updateSignConfig"
  };

  /**
   * A group with a single entry, the portal configuration getter.
   */
  String[] portalConfigMethods = {
    "welroren.secsignid.rest.portal.v1.PortalConfiguration.getPortalConfiguration"
  };

  /**
   * All three entries repeat entries of configurationMethods. The initializer already guarantees
   * that the field is not null.
   */
  @NotNull
  String[] stripeMethods = {
    "welroren.secsignid.rest.v2.StripeConfiguration.getSettings",
    "welroren.secsignid.rest.v2.StripeTransaction.getTransactions",
    "welroren.secsignid.rest.v2.UserContingentPaymentConfiguration.getSettings"
  };
}
