/*
 * Holds one organization's workflow configuration as an entity with no id column, plus its named
 * settings and a set of derived checks. Column values sit in the fields listed in attributeNames.
 * Boolean columns are read either raw by get* accessors, where null passes through, or by is*
 * accessors, which turn null into false, and many columns also have alias accessor pairs that
 * write the same field. Named settings live in the properties map; getStringSetting looks there
 * first, then in the defaults, and the int and boolean readers and most shortcut methods build on
 * it. The action masks are read one character per action type id by maskSet.
 */
package welroren.workflow.bo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import seltato.Entity;
import seltato.LookupException;
import seltato.WorkflowSettingsDefaults;

/**
 * The workflow (signature portal) configuration of an organization: its columns, the masks of the allowed
 * and visible action types (one '1' or '0' per action type id), and the named settings of the org
 * (table WorkflowSettings) as properties, read with the defaults of {@link WorkflowSettingsDefaults}.
 */
public class WorkflowConf extends Entity {

	/**
	 * Every entity class shown here declares this same serial version value.
	 */
	private static final long serialVersionUID = 20250801001L;

	/**
	 * Every column uses a wrapper type, so each field starts as null and null stays distinct from
	 * false or zero until a reader decides. is* readers map a null Boolean to false, while get*
	 * readers return it unchanged.
	 */
	private String actionOrder;
	private Boolean adhocWorkflowEnabled;
	private Boolean adjacentSignerInfoEnabled;
	private Boolean advancedRemoteSignatureEnabled;
	private Boolean allowAccessEid;
	private Boolean allowAccessEidSignup;
	private Boolean allowAccessMailOtp;
	private Boolean allowAccessPassword;
	private Boolean allowAccessSecSign;
	private Boolean allowAccessSmsOtp;
	/**
	 * isClosuresAllowed and setClosuresAllowed also read and write this field, and
	 * isClosuresAllowed reads null as false.
	 */
	private Boolean allowClosures;
	private Boolean allowCustomSender;
	private Boolean allowDelegates;
	/**
	 * getAllowExternalSigners and setAllowExternalSigners are a second accessor pair on this one
	 * field, and both pairs return it raw.
	 */
	private Boolean allowExternalUser;
	private Boolean allowFieldCreation;
	/**
	 * isInitialsEnabled and setInitialsEnabled act on this field too, and isInitialsEnabled gives
	 * false where getAllowInitials gives null.
	 */
	private Boolean allowInitials;
	private Boolean allowPartialFirstNameEid;
	private Boolean allowPartialLastNameEid;
	private Boolean allowPermalink;
	/**
	 * Three accessor pairs share this field: its own,
	 * getAllowPlaceholderSigners/setAllowPlaceholderSigners and
	 * isPlaceholderAllowed/setPlaceholderAllowed. A null value reads as null through the first two
	 * getters and as false through isPlaceholderAllowed.
	 */
	private Boolean allowPlaceholder;
	private Boolean allowQrCode;
	private Boolean allowRevokeDocument;
	private Boolean allowSigMismatch;
	/**
	 * allowsSignerDelegation reads this field and treats null as false.
	 */
	private Boolean allowSignerDelegation;
	private Boolean allowSimilarNamesEid;
	private Boolean allowSubstitutes;
	private Boolean allowTemplateOverride;
	private Boolean allowUser;
	/**
	 * getAllowUsergroupSigners and setAllowUsergroupSigners are an alias pair on this field.
	 */
	private Boolean allowUserGroups;
	private Boolean allowWorkflowMsgs;
	/**
	 * This is a mask string read by position: the character at index n stands for action type id
	 * n, and only '1' counts as set. For "1010", ids 0 and 2 are allowed, ids 1 and 3 are not, and
	 * id 4 or higher falls outside the mask and so is not allowed. validate limits the mask to 255
	 * characters.
	 */
	private String allowedActions;
	private Boolean archiveDocuments;
	/**
	 * getArchiveMailAddress and setArchiveMailAddress read and write this same field.
	 */
	private String archiveEmailAddress;
	private Boolean archiveProtocol;
	private Boolean archiveSignatures;
	private Boolean archiveVerifyReport;
	private Integer attachDocsOnCancel;
	private Integer attachDocsOnError;
	private Integer attachDocsOnFinish;
	private Integer attachProtocolOnCancel;
	private Integer attachProtocolOnError;
	private Integer attachProtocolOnFinish;
	private Integer attachSigsOnFinish;
	private Integer attachVerifyReportOnCancel;
	private Integer attachVerifyReportOnError;
	private Integer attachVerifyReportOnFinish;
	private Boolean autoSigPosDefault;
	private Boolean autoSigPosOnlyDocs;
	private Long cancelledDocuments;
	private Long cancelledProtocol;
	private Long cancelledReports;
	private Long cancelledSignatures;
	private Integer certExpirationWarningCount;
	private Integer certExpirationWarningDays;
	private String configValues;
	/**
	 * isCreateTsp returns this Boolean unchanged, so despite the is prefix it can return null,
	 * just like getCreateTsp.
	 */
	private Boolean createTsp;
	private Long delArchivedPortfolioDays;
	private Long delExpiredPortfolioDays;
	private Long delFinishedPortfolioDays;
	private Integer deleteArchivedAfter;
	private Boolean deleteDocuments;
	private Integer deleteExpiredDays;
	private Integer deleteInactiveAfter;
	private Boolean docProcServerEnabled;
	private String docProcServerUrl;
	private Boolean downloadLinkEnabled;
	private String downloadLinkLifetime;
	private Boolean eidCompareFirstName;
	private Boolean eidCompareLastName;
	private Boolean eidUmlautNormalization;
	private Boolean emailNotificationEnabled;
	private Boolean emailOtpRequired;
	private Integer emailPriority;
	private Long errorDocuments;
	private Long errorProtocol;
	private Long errorReports;
	private Long errorSignatures;
	private Long expirationWarningPeriod;
	private Integer extDownloadLinkLifetime;
	private Integer extMailLanguageId;
	private Boolean extendedFeaturesEnabled;
	private Boolean extendedFeaturesVisible;
	private Boolean externClearSigAnnot;
	/**
	 * getExternalMailOtpRequired/setExternalMailOtpRequired also use this field and return it raw,
	 * while isExternMustOtpMail maps null to false.
	 */
	private Boolean externMustOtpMail;
	/**
	 * getExternalSmsOtpRequired/setExternalSmsOtpRequired also use this field and return it raw,
	 * while isExternMustOtpSms maps null to false.
	 */
	private Boolean externMustOtpSms;
	/**
	 * isExternalEnabled treats null as false, but isActionEnabledForExternal blocks only on an
	 * explicit FALSE, so an unset value lets external actions through there.
	 */
	private Boolean externalEnabled;
	private Long externalLanguageId;
	private Boolean externalUserSettings;
	private Long finishedDocuments;
	private Boolean finishedMailAddDocuments;
	private Boolean finishedMailAddProtocol;
	private Boolean finishedMailAddSignatures;
	private Boolean finishedMailAddVerifyReport;
	private String finishedMailAddress;
	private Long finishedProtocol;
	private Long finishedReports;
	private Long finishedSignatures;
	private Boolean forbidSameSigner;
	private Boolean formReadOnly;
	private Boolean groupSearchAllowed;
	private Integer identExpiryWarningCount;
	private Integer identExpiryWarningDays;
	private Boolean identificationSkippable;
	private Integer inactiveDeleteHours;
	/**
	 * This column and the other inform*OnCancel, OnFinish and OnError columns typed String hold a
	 * switch as text. Their alias is* methods count the switch as on when the text is "true" in
	 * any case or "1", with blanks ignored. Their Boolean setter overloads store "true" or
	 * "false", or null for a null argument.
	 */
	private String informExternOnCancel;
	private String informExternOnError;
	private String informExternOnFinish;
	/**
	 * This field is also reached through isInformExternalAboutEdit/setInformExternalAboutEdit and
	 * through getNotifyExternalSigner; only isInformExternalAboutEdit maps null to false.
	 */
	private Boolean informExternOnUpdate;
	private Integer informHours;
	private Integer informIntervalHours;
	private String informSignerOnCancel;
	/**
	 * Unlike the cancel and finish switches for signers, this one is a Boolean column, and
	 * isInformSignerOnError reads null as false.
	 */
	private Boolean informSignerOnError;
	private String informSignerOnFinish;
	/**
	 * isInformSignerAboutEdit and setInformSignerAboutEdit are an alias pair on this field, and
	 * the is reader gives false for null.
	 */
	private Boolean informSignerOnUpdate;
	private Boolean informWlfStrtAtEnd;
	private String informWorkflowStarterOnCancel;
	private String informWorkflowStarterOnError;
	private String informWorkflowStarterOnFinish;
	private Boolean informWorkflowStarterOnUpdate;
	private Boolean kiEnabled;
	private String kiServerUrl;
	private Long languageId;
	private Boolean ldapApproval;
	/**
	 * Two alias pairs, getCancelledMailAddress and getEmailAddressOnCancel with their setters,
	 * read and write this field, so all three setters overwrite one value.
	 */
	private String mailAddressOnCancl;
	/**
	 * Two alias pairs, getEmailAddressOnError and getErrorMailAddress with their setters, read and
	 * write this field.
	 */
	private String mailAddressOnError;
	/**
	 * getDefaultLanguageId and setDefaultLanguageId are a second accessor pair on this field.
	 */
	private Integer mailDefaultLanguageId;
	private Integer maxAttachmentSizeMb;
	private Integer maxInformCount;
	private Integer maxReminderCount;
	private Long maxSignerReminders;
	private Integer maxSizeMailAttachment;
	private Long maxStarterReminders;
	private Boolean mustSetInvalidMsg;
	private Boolean mustSetPlaceholder;
	private Boolean mustSetRejectMsg;
	private Boolean mustSetRevokeMsg;
	private Boolean mustSetWorkflowName;
	private Boolean notifyEnabled;
	private Long orgId;
	private Boolean pdfOnly;
	private Boolean permalinkActive;
	private Boolean permalinkUserListAllowed;
	private Boolean phoneNumberInMail;
	private Integer portfolioCheckInterval;
	private Integer portfolioLockDuration;
	private Integer portfolioVirusScanWait;
	/**
	 * isRemoteEnabled returns isQualifiedRemoteSealEnabled, so it reads this field with null as
	 * false.
	 */
	private Boolean qualifiedRemoteSealEnabled;
	private Boolean qualifiedRemoteSignatureEnabled;
	private Boolean referenceAllowExtern;
	private Boolean referenceAllowIntern;
	private Boolean reidentifyAllowed;
	private Long remSigAccountDeletionDays;
	private Long remSigAccountInactivityDays;
	private Integer remindIntervalHours;
	private Integer reminderHours;
	private Long remoteSigProvId;
	private Boolean roleDashboardEnabled;
	private Boolean saveUnsignedProtocol;
	private Boolean scopeRestricted;
	private Boolean sealApprovalEnforced;
	private Boolean sealApprovalMailOtp;
	private Boolean sealApprovalPassword;
	private Boolean sealApprovalRequired;
	private Boolean sealApprovalSmsOtp;
	/**
	 * isSealEnabled reads this field and treats null as false.
	 */
	private Boolean sealDocuments;
	private Long sealGroupId;
	/**
	 * isQualifiedEnabled returns true for any non-null sealId and does not look at the value
	 * itself.
	 */
	private Long sealId;
	/**
	 * getSealProtocol is a second getter on this field, and both getters return it raw.
	 */
	private Boolean sealProtocols;
	private Boolean sealProtocolsAtEnd;
	private Boolean secSignerEnabled;
	private Boolean sendExtDownloadLink;
	private Boolean serviceApproval;
	private Boolean showAdhocWorkflowSplit;
	private Boolean showAgreeButton;
	private Boolean showCreateTsp;
	/**
	 * isSplitViewEnabled and setSplitViewEnabled also read and write this field.
	 */
	private Boolean showDashboardSplitView;
	private Boolean showDownloadButton;
	private Boolean showErrorCodes;
	private Boolean showExtDocAccessMsg;
	private Boolean showExtDownloadPortfolio;
	private Boolean showExtDownloadSignButton;
	private Boolean showExtRemoteSigRegButton;
	private Boolean showOtherSigAnnotsOnSig;
	private Boolean showPdfOnlyButton;
	private Boolean showPerProcuraSelection;
	private Boolean showRemoteSigRegButton;
	private Boolean showSignByMeButton;
	private Boolean showSignerOrdered;
	private Boolean showTemplatesInDashboard;
	private Boolean showWorkflowsInDashboard;
	private Boolean sigApprovalEnabled;
	private Long sigCertUserIdId;
	private Boolean signAllDocuments;
	private Boolean signAllProtocols;
	/**
	 * hasSigningRight returns true when this field or signatureEnabled is TRUE.
	 */
	private Boolean signDocuments;
	/**
	 * This flag and signMeMobilePhoneNrOnly together decide which of the three show*PhoneNrFields
	 * methods returns true.
	 */
	private Boolean signMeLandlineNrOnly;
	private Boolean signMeMobilePhoneNrOnly;
	private Boolean signProtocols;
	/**
	 * isSignEnabled reads only this field, while hasSigningRight accepts it or signDocuments.
	 */
	private Boolean signatureEnabled;
	private Boolean signerAreVisible;
	/**
	 * allowsDirectDelegation reads this field and treats null as false.
	 */
	private Boolean signerAutoDelegate;
	/**
	 * This is a text switch like the inform String columns. isSignerAreOrdered reads it with
	 * isSetTrue, and setSignerOrdered(Boolean) and setSignerAreOrdered(boolean) write "true" or
	 * "false" into it.
	 */
	private String signerOrdered;
	private Long signerReminderDays;
	private Long signerReminderInterval;
	/**
	 * getFeatureFlag boxes isSignerRoleWorkflowManager, so through that method a null here becomes
	 * FALSE.
	 */
	private Boolean signerRoleWorkflowManager;
	private Boolean signerRoleWorkflowObserver;
	private Boolean simpleRemoteSignatureEnabled;
	private Boolean simpleSignatureEnabled;
	private Boolean smsNotificationEnabled;
	private Boolean smsOtpRequired;
	/**
	 * isSoftSignRequired reports only whether this id is set.
	 */
	private Long softSignUnitId;
	private Long sourceOrgId;
	private Long starterInfoDays;
	private Long starterReminderInterval;
	private Boolean templateUiEnabled;
	private Long tenantId;
	private Boolean timestampDocuments;
	private Boolean timestampProtocols;
	private Boolean uniqueNames;
	private Boolean useAutoSigPos;
	private Boolean useKiAutoSigPos;
	private Boolean useOptGroups;
	private Boolean useWorkflowNameAsFile;
	private Boolean userApproval;
	/**
	 * isUsernameAsEmail and setUsernameAsEmail are an alias pair on this field, and the is reader
	 * gives false for null.
	 */
	private Boolean userNameIsMailAddress;
	/**
	 * isAddressbookSearchEnabled and setAddressbookSearchEnabled act on this field as well.
	 */
	private Boolean userSearchAddressBook;
	/**
	 * isContingentSearchEnabled and setContingentSearchEnabled act on this field as well.
	 */
	private Boolean userSearchContingent;
	/**
	 * isTenantSearchEnabled and setTenantSearchEnabled act on this field as well.
	 */
	private Boolean userSearchTenant;
	private Boolean verifyStepsInCheck;
	/**
	 * This mask follows the same rule as allowedActions and is read by isActionVisible. With "01",
	 * for example, id 1 is visible, id 0 is not, and id 2 lies beyond the mask and is not visible.
	 */
	private String visibleActions;
	private Boolean workflowEditable;
	private Boolean workflowInvalidatable;
	private Boolean workflowInvalidatableExt;
	private Integer workflowLifespan;
	private Boolean workflowNameUnique;
	private Boolean workflowUiEnabled;

	// What a workflow participant may see of a portfolio: its process details, the signed documents
	// and the document history.
	private Boolean showProcessDetails;

	private Boolean showSignedDocuments;

	private Boolean showDocumentHistory;

	/**
	 * defAttributes reports exactly these names. Fields left out, namely properties, callDefaults,
	 * useDeviceInfo, verifyFormFields and embedLtv, live only on the object.
	 */
	private static final String[] attributeNames = {
		"actionOrder",
		"adhocWorkflowEnabled",
		"adjacentSignerInfoEnabled",
		"advancedRemoteSignatureEnabled",
		"allowAccessEid",
		"allowAccessEidSignup",
		"allowAccessMailOtp",
		"allowAccessPassword",
		"allowAccessSecSign",
		"allowAccessSmsOtp",
		"allowClosures",
		"allowCustomSender",
		"allowDelegates",
		"allowExternalUser",
		"allowFieldCreation",
		"allowInitials",
		"allowPartialFirstNameEid",
		"allowPartialLastNameEid",
		"allowPermalink",
		"allowPlaceholder",
		"allowQrCode",
		"allowRevokeDocument",
		"allowSigMismatch",
		"allowSignerDelegation",
		"allowSimilarNamesEid",
		"allowSubstitutes",
		"allowTemplateOverride",
		"allowUser",
		"allowUserGroups",
		"allowWorkflowMsgs",
		"allowedActions",
		"archiveDocuments",
		"archiveEmailAddress",
		"archiveProtocol",
		"archiveSignatures",
		"archiveVerifyReport",
		"attachDocsOnCancel",
		"attachDocsOnError",
		"attachDocsOnFinish",
		"attachProtocolOnCancel",
		"attachProtocolOnError",
		"attachProtocolOnFinish",
		"attachSigsOnFinish",
		"attachVerifyReportOnCancel",
		"attachVerifyReportOnError",
		"attachVerifyReportOnFinish",
		"autoSigPosDefault",
		"autoSigPosOnlyDocs",
		"cancelledDocuments",
		"cancelledProtocol",
		"cancelledReports",
		"cancelledSignatures",
		"certExpirationWarningCount",
		"certExpirationWarningDays",
		"configValues",
		"createTsp",
		"delArchivedPortfolioDays",
		"delExpiredPortfolioDays",
		"delFinishedPortfolioDays",
		"deleteArchivedAfter",
		"deleteDocuments",
		"deleteExpiredDays",
		"deleteInactiveAfter",
		"docProcServerEnabled",
		"docProcServerUrl",
		"downloadLinkEnabled",
		"downloadLinkLifetime",
		"eidCompareFirstName",
		"eidCompareLastName",
		"eidUmlautNormalization",
		"emailNotificationEnabled",
		"emailOtpRequired",
		"emailPriority",
		"errorDocuments",
		"errorProtocol",
		"errorReports",
		"errorSignatures",
		"expirationWarningPeriod",
		"extDownloadLinkLifetime",
		"extMailLanguageId",
		"extendedFeaturesEnabled",
		"extendedFeaturesVisible",
		"externClearSigAnnot",
		"externMustOtpMail",
		"externMustOtpSms",
		"externalEnabled",
		"externalLanguageId",
		"externalUserSettings",
		"finishedDocuments",
		"finishedMailAddDocuments",
		"finishedMailAddProtocol",
		"finishedMailAddSignatures",
		"finishedMailAddVerifyReport",
		"finishedMailAddress",
		"finishedProtocol",
		"finishedReports",
		"finishedSignatures",
		"forbidSameSigner",
		"formReadOnly",
		"groupSearchAllowed",
		"identExpiryWarningCount",
		"identExpiryWarningDays",
		"identificationSkippable",
		"inactiveDeleteHours",
		"informExternOnCancel",
		"informExternOnError",
		"informExternOnFinish",
		"informExternOnUpdate",
		"informHours",
		"informIntervalHours",
		"informSignerOnCancel",
		"informSignerOnError",
		"informSignerOnFinish",
		"informSignerOnUpdate",
		"informWlfStrtAtEnd",
		"informWorkflowStarterOnCancel",
		"informWorkflowStarterOnError",
		"informWorkflowStarterOnFinish",
		"informWorkflowStarterOnUpdate",
		"kiEnabled",
		"kiServerUrl",
		"languageId",
		"ldapApproval",
		"mailAddressOnCancl",
		"mailAddressOnError",
		"mailDefaultLanguageId",
		"maxAttachmentSizeMb",
		"maxInformCount",
		"maxReminderCount",
		"maxSignerReminders",
		"maxSizeMailAttachment",
		"maxStarterReminders",
		"mustSetInvalidMsg",
		"mustSetPlaceholder",
		"mustSetRejectMsg",
		"mustSetRevokeMsg",
		"mustSetWorkflowName",
		"notifyEnabled",
		"orgId",
		"pdfOnly",
		"permalinkActive",
		"permalinkUserListAllowed",
		"phoneNumberInMail",
		"portfolioCheckInterval",
		"portfolioLockDuration",
		"portfolioVirusScanWait",
		"qualifiedRemoteSealEnabled",
		"qualifiedRemoteSignatureEnabled",
		"referenceAllowExtern",
		"referenceAllowIntern",
		"reidentifyAllowed",
		"remSigAccountDeletionDays",
		"remSigAccountInactivityDays",
		"remindIntervalHours",
		"reminderHours",
		"remoteSigProvId",
		"roleDashboardEnabled",
		"saveUnsignedProtocol",
		"scopeRestricted",
		"sealApprovalEnforced",
		"sealApprovalMailOtp",
		"sealApprovalPassword",
		"sealApprovalRequired",
		"sealApprovalSmsOtp",
		"sealDocuments",
		"sealGroupId",
		"sealId",
		"sealProtocols",
		"sealProtocolsAtEnd",
		"secSignerEnabled",
		"sendExtDownloadLink",
		"serviceApproval",
		"showAdhocWorkflowSplit",
		"showAgreeButton",
		"showCreateTsp",
		"showDashboardSplitView",
		"showDownloadButton",
		"showErrorCodes",
		"showExtDocAccessMsg",
		"showExtDownloadPortfolio",
		"showExtDownloadSignButton",
		"showExtRemoteSigRegButton",
		"showOtherSigAnnotsOnSig",
		"showPdfOnlyButton",
		"showPerProcuraSelection",
		"showRemoteSigRegButton",
		"showSignByMeButton",
		"showSignerOrdered",
		"showTemplatesInDashboard",
		"showWorkflowsInDashboard",
		"sigApprovalEnabled",
		"sigCertUserIdId",
		"signAllDocuments",
		"signAllProtocols",
		"signDocuments",
		"signMeLandlineNrOnly",
		"signMeMobilePhoneNrOnly",
		"signProtocols",
		"signatureEnabled",
		"signerAreVisible",
		"signerAutoDelegate",
		"signerOrdered",
		"signerReminderDays",
		"signerReminderInterval",
		"signerRoleWorkflowManager",
		"signerRoleWorkflowObserver",
		"simpleRemoteSignatureEnabled",
		"simpleSignatureEnabled",
		"smsNotificationEnabled",
		"smsOtpRequired",
		"softSignUnitId",
		"sourceOrgId",
		"starterInfoDays",
		"starterReminderInterval",
		"templateUiEnabled",
		"tenantId",
		"timestampDocuments",
		"timestampProtocols",
		"uniqueNames",
		"useAutoSigPos",
		"useKiAutoSigPos",
		"useOptGroups",
		"useWorkflowNameAsFile",
		"userApproval",
		"userNameIsMailAddress",
		"userSearchAddressBook",
		"userSearchContingent",
		"userSearchTenant",
		"verifyStepsInCheck",
		"visibleActions",
		"workflowEditable",
		"workflowInvalidatable",
		"workflowInvalidatableExt",
		"workflowLifespan",
		"workflowNameUnique",
		"workflowUiEnabled",
		"showProcessDetails",
		"showSignedDocuments",
		"showDocumentHistory",
		"dateCreated",
		"dateChanged"
	};

	/**
	 * This returns the shared static array itself, so every WorkflowConf instance reports the same
	 * names, and editing the array would change them for all instances.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The configuration of an organisation is one row, found by its organisation: it has no id of
	 * its own.
	 */
	@Override
	public boolean hasIdColumn() {
		return false;
	}

	@Override
	public void validate() throws LookupException {
		// Every String column is checked here. The two server URLs may be up to 4000 characters
		// long, and every other text column, the action masks and text switches included, up to
		// 255. Boolean and numeric columns get no check.
		checkMaxLength("actionOrder", actionOrder, 255);
		checkMaxLength("allowedActions", allowedActions, 255);
		checkMaxLength("archiveEmailAddress", archiveEmailAddress, 255);
		checkMaxLength("configValues", configValues, 255);
		checkMaxLength("docProcServerUrl", docProcServerUrl, 4000);
		checkMaxLength("downloadLinkLifetime", downloadLinkLifetime, 255);
		checkMaxLength("finishedMailAddress", finishedMailAddress, 255);
		checkMaxLength("informExternOnCancel", informExternOnCancel, 255);
		checkMaxLength("informExternOnError", informExternOnError, 255);
		checkMaxLength("informExternOnFinish", informExternOnFinish, 255);
		checkMaxLength("informSignerOnCancel", informSignerOnCancel, 255);
		checkMaxLength("informSignerOnFinish", informSignerOnFinish, 255);
		checkMaxLength("informWorkflowStarterOnCancel", informWorkflowStarterOnCancel, 255);
		checkMaxLength("informWorkflowStarterOnError", informWorkflowStarterOnError, 255);
		checkMaxLength("informWorkflowStarterOnFinish", informWorkflowStarterOnFinish, 255);
		checkMaxLength("kiServerUrl", kiServerUrl, 4000);
		checkMaxLength("mailAddressOnCancl", mailAddressOnCancl, 255);
		checkMaxLength("mailAddressOnError", mailAddressOnError, 255);
		checkMaxLength("signerOrdered", signerOrdered, 255);
		checkMaxLength("visibleActions", visibleActions, 255);
	}

	public String getActionOrder() {
		return actionOrder;
	}

	public void setActionOrder(String actionOrder) {
		this.actionOrder = actionOrder;
	}

	/**
	 * Boolean.TRUE.equals makes a null column read as false, so callers need no null check. The
	 * setter still accepts null, which clears the stored value.
	 */
	public boolean isAdhocWorkflowEnabled() {
		return Boolean.TRUE.equals(adhocWorkflowEnabled);
	}

	public void setAdhocWorkflowEnabled(Boolean adhocWorkflowEnabled) {
		this.adhocWorkflowEnabled = adhocWorkflowEnabled;
	}

	public boolean isAdjacentSignerInfoEnabled() {
		return Boolean.TRUE.equals(adjacentSignerInfoEnabled);
	}

	public void setAdjacentSignerInfoEnabled(Boolean adjacentSignerInfoEnabled) {
		this.adjacentSignerInfoEnabled = adjacentSignerInfoEnabled;
	}

	public boolean isAdvancedRemoteSignatureEnabled() {
		return Boolean.TRUE.equals(advancedRemoteSignatureEnabled);
	}

	public void setAdvancedRemoteSignatureEnabled(Boolean advancedRemoteSignatureEnabled) {
		this.advancedRemoteSignatureEnabled = advancedRemoteSignatureEnabled;
	}

	/**
	 * The getter returns the value as stored, so null means the column is unset. A caller that
	 * unboxes the result straight into a boolean throws NullPointerException on null.
	 */
	public Boolean getAllowAccessEid() {
		return allowAccessEid;
	}

	public void setAllowAccessEid(Boolean allowAccessEid) {
		this.allowAccessEid = allowAccessEid;
	}

	public Boolean getAllowAccessEidSignup() {
		return allowAccessEidSignup;
	}

	public void setAllowAccessEidSignup(Boolean allowAccessEidSignup) {
		this.allowAccessEidSignup = allowAccessEidSignup;
	}

	public Boolean getAllowAccessMailOtp() {
		return allowAccessMailOtp;
	}

	public void setAllowAccessMailOtp(Boolean allowAccessMailOtp) {
		this.allowAccessMailOtp = allowAccessMailOtp;
	}

	public Boolean getAllowAccessPassword() {
		return allowAccessPassword;
	}

	public void setAllowAccessPassword(Boolean allowAccessPassword) {
		this.allowAccessPassword = allowAccessPassword;
	}

	public Boolean getAllowAccessSecSign() {
		return allowAccessSecSign;
	}

	public void setAllowAccessSecSign(Boolean allowAccessSecSign) {
		this.allowAccessSecSign = allowAccessSecSign;
	}

	public Boolean getAllowAccessSmsOtp() {
		return allowAccessSmsOtp;
	}

	public void setAllowAccessSmsOtp(Boolean allowAccessSmsOtp) {
		this.allowAccessSmsOtp = allowAccessSmsOtp;
	}

	public Boolean getAllowClosures() {
		return allowClosures;
	}

	public void setAllowClosures(Boolean allowClosures) {
		this.allowClosures = allowClosures;
	}

	public Boolean getAllowCustomSender() {
		return allowCustomSender;
	}

	public void setAllowCustomSender(Boolean allowCustomSender) {
		this.allowCustomSender = allowCustomSender;
	}

	public Boolean getAllowDelegates() {
		return allowDelegates;
	}

	public void setAllowDelegates(Boolean allowDelegates) {
		this.allowDelegates = allowDelegates;
	}

	public Boolean getAllowExternalUser() {
		return allowExternalUser;
	}

	public void setAllowExternalUser(Boolean allowExternalUser) {
		this.allowExternalUser = allowExternalUser;
	}

	public Boolean getAllowFieldCreation() {
		return allowFieldCreation;
	}

	public void setAllowFieldCreation(Boolean allowFieldCreation) {
		this.allowFieldCreation = allowFieldCreation;
	}

	public Boolean getAllowInitials() {
		return allowInitials;
	}

	public void setAllowInitials(Boolean allowInitials) {
		this.allowInitials = allowInitials;
	}

	public Boolean getAllowPartialFirstNameEid() {
		return allowPartialFirstNameEid;
	}

	public void setAllowPartialFirstNameEid(Boolean allowPartialFirstNameEid) {
		this.allowPartialFirstNameEid = allowPartialFirstNameEid;
	}

	public Boolean getAllowPartialLastNameEid() {
		return allowPartialLastNameEid;
	}

	public void setAllowPartialLastNameEid(Boolean allowPartialLastNameEid) {
		this.allowPartialLastNameEid = allowPartialLastNameEid;
	}

	public Boolean getAllowPermalink() {
		return allowPermalink;
	}

	public void setAllowPermalink(Boolean allowPermalink) {
		this.allowPermalink = allowPermalink;
	}

	public Boolean getAllowPlaceholder() {
		return allowPlaceholder;
	}

	public void setAllowPlaceholder(Boolean allowPlaceholder) {
		this.allowPlaceholder = allowPlaceholder;
	}

	public Boolean getAllowQrCode() {
		return allowQrCode;
	}

	public void setAllowQrCode(Boolean allowQrCode) {
		this.allowQrCode = allowQrCode;
	}

	public Boolean getAllowRevokeDocument() {
		return allowRevokeDocument;
	}

	public void setAllowRevokeDocument(Boolean allowRevokeDocument) {
		this.allowRevokeDocument = allowRevokeDocument;
	}

	public Boolean getAllowSigMismatch() {
		return allowSigMismatch;
	}

	public void setAllowSigMismatch(Boolean allowSigMismatch) {
		this.allowSigMismatch = allowSigMismatch;
	}

	public Boolean getAllowSignerDelegation() {
		return allowSignerDelegation;
	}

	public void setAllowSignerDelegation(Boolean allowSignerDelegation) {
		this.allowSignerDelegation = allowSignerDelegation;
	}

	public Boolean getAllowSimilarNamesEid() {
		return allowSimilarNamesEid;
	}

	public void setAllowSimilarNamesEid(Boolean allowSimilarNamesEid) {
		this.allowSimilarNamesEid = allowSimilarNamesEid;
	}

	public Boolean getAllowSubstitutes() {
		return allowSubstitutes;
	}

	public void setAllowSubstitutes(Boolean allowSubstitutes) {
		this.allowSubstitutes = allowSubstitutes;
	}

	public Boolean getAllowTemplateOverride() {
		return allowTemplateOverride;
	}

	public void setAllowTemplateOverride(Boolean allowTemplateOverride) {
		this.allowTemplateOverride = allowTemplateOverride;
	}

	public Boolean getAllowUser() {
		return allowUser;
	}

	public void setAllowUser(Boolean allowUser) {
		this.allowUser = allowUser;
	}

	public Boolean getAllowUserGroups() {
		return allowUserGroups;
	}

	public void setAllowUserGroups(Boolean allowUserGroups) {
		this.allowUserGroups = allowUserGroups;
	}

	public Boolean getAllowWorkflowMsgs() {
		return allowWorkflowMsgs;
	}

	public void setAllowWorkflowMsgs(Boolean allowWorkflowMsgs) {
		this.allowWorkflowMsgs = allowWorkflowMsgs;
	}

	public String getAllowedActions() {
		return allowedActions;
	}

	public void setAllowedActions(String allowedActions) {
		this.allowedActions = allowedActions;
	}

	public Boolean getArchiveDocuments() {
		return archiveDocuments;
	}

	public void setArchiveDocuments(Boolean archiveDocuments) {
		this.archiveDocuments = archiveDocuments;
	}

	public String getArchiveEmailAddress() {
		return archiveEmailAddress;
	}

	public void setArchiveEmailAddress(String archiveEmailAddress) {
		this.archiveEmailAddress = archiveEmailAddress;
	}

	public Boolean getArchiveProtocol() {
		return archiveProtocol;
	}

	public void setArchiveProtocol(Boolean archiveProtocol) {
		this.archiveProtocol = archiveProtocol;
	}

	public Boolean getArchiveSignatures() {
		return archiveSignatures;
	}

	public void setArchiveSignatures(Boolean archiveSignatures) {
		this.archiveSignatures = archiveSignatures;
	}

	public Boolean getArchiveVerifyReport() {
		return archiveVerifyReport;
	}

	public void setArchiveVerifyReport(Boolean archiveVerifyReport) {
		this.archiveVerifyReport = archiveVerifyReport;
	}

	public Integer getAttachDocsOnCancel() {
		return attachDocsOnCancel;
	}

	public void setAttachDocsOnCancel(Integer attachDocsOnCancel) {
		this.attachDocsOnCancel = attachDocsOnCancel;
	}

	public Integer getAttachDocsOnError() {
		return attachDocsOnError;
	}

	public void setAttachDocsOnError(Integer attachDocsOnError) {
		this.attachDocsOnError = attachDocsOnError;
	}

	public Integer getAttachDocsOnFinish() {
		return attachDocsOnFinish;
	}

	public void setAttachDocsOnFinish(Integer attachDocsOnFinish) {
		this.attachDocsOnFinish = attachDocsOnFinish;
	}

	public Integer getAttachProtocolOnCancel() {
		return attachProtocolOnCancel;
	}

	public void setAttachProtocolOnCancel(Integer attachProtocolOnCancel) {
		this.attachProtocolOnCancel = attachProtocolOnCancel;
	}

	public Integer getAttachProtocolOnError() {
		return attachProtocolOnError;
	}

	public void setAttachProtocolOnError(Integer attachProtocolOnError) {
		this.attachProtocolOnError = attachProtocolOnError;
	}

	public Integer getAttachProtocolOnFinish() {
		return attachProtocolOnFinish;
	}

	public void setAttachProtocolOnFinish(Integer attachProtocolOnFinish) {
		this.attachProtocolOnFinish = attachProtocolOnFinish;
	}

	public Integer getAttachSigsOnFinish() {
		return attachSigsOnFinish;
	}

	public void setAttachSigsOnFinish(Integer attachSigsOnFinish) {
		this.attachSigsOnFinish = attachSigsOnFinish;
	}

	public Integer getAttachVerifyReportOnCancel() {
		return attachVerifyReportOnCancel;
	}

	public void setAttachVerifyReportOnCancel(Integer attachVerifyReportOnCancel) {
		this.attachVerifyReportOnCancel = attachVerifyReportOnCancel;
	}

	public Integer getAttachVerifyReportOnError() {
		return attachVerifyReportOnError;
	}

	public void setAttachVerifyReportOnError(Integer attachVerifyReportOnError) {
		this.attachVerifyReportOnError = attachVerifyReportOnError;
	}

	public Integer getAttachVerifyReportOnFinish() {
		return attachVerifyReportOnFinish;
	}

	public void setAttachVerifyReportOnFinish(Integer attachVerifyReportOnFinish) {
		this.attachVerifyReportOnFinish = attachVerifyReportOnFinish;
	}

	public Boolean getAutoSigPosDefault() {
		return autoSigPosDefault;
	}

	public void setAutoSigPosDefault(Boolean autoSigPosDefault) {
		this.autoSigPosDefault = autoSigPosDefault;
	}

	public Boolean getAutoSigPosOnlyDocs() {
		return autoSigPosOnlyDocs;
	}

	public void setAutoSigPosOnlyDocs(Boolean autoSigPosOnlyDocs) {
		this.autoSigPosOnlyDocs = autoSigPosOnlyDocs;
	}

	public Long getCancelledDocuments() {
		return cancelledDocuments;
	}

	public void setCancelledDocuments(Long cancelledDocuments) {
		this.cancelledDocuments = cancelledDocuments;
	}

	public Long getCancelledProtocol() {
		return cancelledProtocol;
	}

	public void setCancelledProtocol(Long cancelledProtocol) {
		this.cancelledProtocol = cancelledProtocol;
	}

	public Long getCancelledReports() {
		return cancelledReports;
	}

	public void setCancelledReports(Long cancelledReports) {
		this.cancelledReports = cancelledReports;
	}

	public Long getCancelledSignatures() {
		return cancelledSignatures;
	}

	public void setCancelledSignatures(Long cancelledSignatures) {
		this.cancelledSignatures = cancelledSignatures;
	}

	public Integer getCertExpirationWarningCount() {
		return certExpirationWarningCount;
	}

	public void setCertExpirationWarningCount(Integer certExpirationWarningCount) {
		this.certExpirationWarningCount = certExpirationWarningCount;
	}

	public Integer getCertExpirationWarningDays() {
		return certExpirationWarningDays;
	}

	public void setCertExpirationWarningDays(Integer certExpirationWarningDays) {
		this.certExpirationWarningDays = certExpirationWarningDays;
	}

	public String getConfigValues() {
		return configValues;
	}

	public void setConfigValues(String configValues) {
		this.configValues = configValues;
	}

	public Boolean getCreateTsp() {
		return createTsp;
	}

	public void setCreateTsp(Boolean createTsp) {
		this.createTsp = createTsp;
	}

	/**
	 * The default language of the mails of the workflows: the same attribute as
	 * mailDefaultLanguageId.
	 */
	public Integer getDefaultLanguageId() {
		return mailDefaultLanguageId;
	}

	public void setDefaultLanguageId(Integer defaultLanguageId) {
		this.mailDefaultLanguageId = defaultLanguageId;
	}

	public Long getDelArchivedPortfolioDays() {
		return delArchivedPortfolioDays;
	}

	public void setDelArchivedPortfolioDays(Long delArchivedPortfolioDays) {
		this.delArchivedPortfolioDays = delArchivedPortfolioDays;
	}

	public Long getDelExpiredPortfolioDays() {
		return delExpiredPortfolioDays;
	}

	public void setDelExpiredPortfolioDays(Long delExpiredPortfolioDays) {
		this.delExpiredPortfolioDays = delExpiredPortfolioDays;
	}

	public Long getDelFinishedPortfolioDays() {
		return delFinishedPortfolioDays;
	}

	public void setDelFinishedPortfolioDays(Long delFinishedPortfolioDays) {
		this.delFinishedPortfolioDays = delFinishedPortfolioDays;
	}

	public Integer getDeleteArchivedAfter() {
		return deleteArchivedAfter;
	}

	public void setDeleteArchivedAfter(Integer deleteArchivedAfter) {
		this.deleteArchivedAfter = deleteArchivedAfter;
	}

	public Boolean getDeleteDocuments() {
		return deleteDocuments;
	}

	public void setDeleteDocuments(Boolean deleteDocuments) {
		this.deleteDocuments = deleteDocuments;
	}

	public Integer getDeleteExpiredDays() {
		return deleteExpiredDays;
	}

	public void setDeleteExpiredDays(Integer deleteExpiredDays) {
		this.deleteExpiredDays = deleteExpiredDays;
	}

	public Integer getDeleteInactiveAfter() {
		return deleteInactiveAfter;
	}

	public void setDeleteInactiveAfter(Integer deleteInactiveAfter) {
		this.deleteInactiveAfter = deleteInactiveAfter;
	}

	public Boolean getDocProcServerEnabled() {
		return docProcServerEnabled;
	}

	public void setDocProcServerEnabled(Boolean docProcServerEnabled) {
		this.docProcServerEnabled = docProcServerEnabled;
	}

	public String getDocProcServerUrl() {
		return docProcServerUrl;
	}

	public void setDocProcServerUrl(String docProcServerUrl) {
		this.docProcServerUrl = docProcServerUrl;
	}

	public Boolean getDownloadLinkEnabled() {
		return downloadLinkEnabled;
	}

	public void setDownloadLinkEnabled(Boolean downloadLinkEnabled) {
		this.downloadLinkEnabled = downloadLinkEnabled;
	}

	public String getDownloadLinkLifetime() {
		return downloadLinkLifetime;
	}

	public void setDownloadLinkLifetime(String downloadLinkLifetime) {
		this.downloadLinkLifetime = downloadLinkLifetime;
	}

	public boolean isEidCompareFirstName() {
		return Boolean.TRUE.equals(eidCompareFirstName);
	}

	public void setEidCompareFirstName(Boolean eidCompareFirstName) {
		this.eidCompareFirstName = eidCompareFirstName;
	}

	public boolean isEidCompareLastName() {
		return Boolean.TRUE.equals(eidCompareLastName);
	}

	public void setEidCompareLastName(Boolean eidCompareLastName) {
		this.eidCompareLastName = eidCompareLastName;
	}

	public boolean isEidUmlautNormalization() {
		return Boolean.TRUE.equals(eidUmlautNormalization);
	}

	/**
	 * Whether the identity data of a signer is compared case-sensitively with the data of the
	 * provider's account (setting identdata_casesensitive).
	 */
	public boolean isCaseSensitive() {
		// This reads a named setting, not a column: an unset name falls back to the defaults, and
		// only "true" or "1" after trimming gives true.
		return getBooleanSetting("identdata_casesensitive");
	}

	public void setEidUmlautNormalization(Boolean eidUmlautNormalization) {
		this.eidUmlautNormalization = eidUmlautNormalization;
	}

	public boolean isEmailNotificationEnabled() {
		return Boolean.TRUE.equals(emailNotificationEnabled);
	}

	public void setEmailNotificationEnabled(Boolean emailNotificationEnabled) {
		this.emailNotificationEnabled = emailNotificationEnabled;
	}

	public boolean isEmailOtpRequired() {
		return Boolean.TRUE.equals(emailOtpRequired);
	}

	public void setEmailOtpRequired(Boolean emailOtpRequired) {
		this.emailOtpRequired = emailOtpRequired;
	}

	public Integer getEmailPriority() {
		return emailPriority;
	}

	public void setEmailPriority(Integer emailPriority) {
		this.emailPriority = emailPriority;
	}

	public Long getErrorDocuments() {
		return errorDocuments;
	}

	public void setErrorDocuments(Long errorDocuments) {
		this.errorDocuments = errorDocuments;
	}

	public Long getErrorProtocol() {
		return errorProtocol;
	}

	public void setErrorProtocol(Long errorProtocol) {
		this.errorProtocol = errorProtocol;
	}

	public Long getErrorReports() {
		return errorReports;
	}

	public void setErrorReports(Long errorReports) {
		this.errorReports = errorReports;
	}

	public Long getErrorSignatures() {
		return errorSignatures;
	}

	public void setErrorSignatures(Long errorSignatures) {
		this.errorSignatures = errorSignatures;
	}

	public Long getExpirationWarningPeriod() {
		return expirationWarningPeriod;
	}

	public void setExpirationWarningPeriod(Long expirationWarningPeriod) {
		this.expirationWarningPeriod = expirationWarningPeriod;
	}

	public Integer getExtDownloadLinkLifetime() {
		return extDownloadLinkLifetime;
	}

	public void setExtDownloadLinkLifetime(Integer extDownloadLinkLifetime) {
		this.extDownloadLinkLifetime = extDownloadLinkLifetime;
	}

	public Integer getExtMailLanguageId() {
		return extMailLanguageId;
	}

	public void setExtMailLanguageId(Integer extMailLanguageId) {
		this.extMailLanguageId = extMailLanguageId;
	}

	public Boolean getExtendedFeaturesEnabled() {
		return extendedFeaturesEnabled;
	}

	public void setExtendedFeaturesEnabled(Boolean extendedFeaturesEnabled) {
		this.extendedFeaturesEnabled = extendedFeaturesEnabled;
	}

	public Boolean getExtendedFeaturesVisible() {
		return extendedFeaturesVisible;
	}

	public void setExtendedFeaturesVisible(Boolean extendedFeaturesVisible) {
		this.extendedFeaturesVisible = extendedFeaturesVisible;
	}

	public Boolean getExternClearSigAnnot() {
		return externClearSigAnnot;
	}

	public void setExternClearSigAnnot(Boolean externClearSigAnnot) {
		this.externClearSigAnnot = externClearSigAnnot;
	}

	public boolean isExternMustOtpMail() {
		return Boolean.TRUE.equals(externMustOtpMail);
	}

	public void setExternMustOtpMail(Boolean externMustOtpMail) {
		this.externMustOtpMail = externMustOtpMail;
	}

	public boolean isExternMustOtpSms() {
		return Boolean.TRUE.equals(externMustOtpSms);
	}

	public void setExternMustOtpSms(Boolean externMustOtpSms) {
		this.externMustOtpSms = externMustOtpSms;
	}

	public boolean isExternalEnabled() {
		return Boolean.TRUE.equals(externalEnabled);
	}

	public void setExternalEnabled(Boolean externalEnabled) {
		this.externalEnabled = externalEnabled;
	}

	public Long getExternalLanguageId() {
		return externalLanguageId;
	}

	public void setExternalLanguageId(Long externalLanguageId) {
		this.externalLanguageId = externalLanguageId;
	}

	public Boolean getExternalUserSettings() {
		return externalUserSettings;
	}

	public void setExternalUserSettings(Boolean externalUserSettings) {
		this.externalUserSettings = externalUserSettings;
	}

	public Long getFinishedDocuments() {
		return finishedDocuments;
	}

	public void setFinishedDocuments(Long finishedDocuments) {
		this.finishedDocuments = finishedDocuments;
	}

	public Boolean getFinishedMailAddDocuments() {
		return finishedMailAddDocuments;
	}

	public void setFinishedMailAddDocuments(Boolean finishedMailAddDocuments) {
		this.finishedMailAddDocuments = finishedMailAddDocuments;
	}

	public Boolean getFinishedMailAddProtocol() {
		return finishedMailAddProtocol;
	}

	public void setFinishedMailAddProtocol(Boolean finishedMailAddProtocol) {
		this.finishedMailAddProtocol = finishedMailAddProtocol;
	}

	public Boolean getFinishedMailAddSignatures() {
		return finishedMailAddSignatures;
	}

	public void setFinishedMailAddSignatures(Boolean finishedMailAddSignatures) {
		this.finishedMailAddSignatures = finishedMailAddSignatures;
	}

	public Boolean getFinishedMailAddVerifyReport() {
		return finishedMailAddVerifyReport;
	}

	public void setFinishedMailAddVerifyReport(Boolean finishedMailAddVerifyReport) {
		this.finishedMailAddVerifyReport = finishedMailAddVerifyReport;
	}

	public String getFinishedMailAddress() {
		return finishedMailAddress;
	}

	public void setFinishedMailAddress(String finishedMailAddress) {
		this.finishedMailAddress = finishedMailAddress;
	}

	public Long getFinishedProtocol() {
		return finishedProtocol;
	}

	public void setFinishedProtocol(Long finishedProtocol) {
		this.finishedProtocol = finishedProtocol;
	}

	public Long getFinishedReports() {
		return finishedReports;
	}

	public void setFinishedReports(Long finishedReports) {
		this.finishedReports = finishedReports;
	}

	public Long getFinishedSignatures() {
		return finishedSignatures;
	}

	public void setFinishedSignatures(Long finishedSignatures) {
		this.finishedSignatures = finishedSignatures;
	}

	public Boolean getForbidSameSigner() {
		return forbidSameSigner;
	}

	public void setForbidSameSigner(Boolean forbidSameSigner) {
		this.forbidSameSigner = forbidSameSigner;
	}

	public Boolean getFormReadOnly() {
		return formReadOnly;
	}

	public void setFormReadOnly(Boolean formReadOnly) {
		this.formReadOnly = formReadOnly;
	}

	public boolean isGroupSearchAllowed() {
		return Boolean.TRUE.equals(groupSearchAllowed);
	}

	public void setGroupSearchAllowed(Boolean groupSearchAllowed) {
		this.groupSearchAllowed = groupSearchAllowed;
	}

	public Integer getIdentExpiryWarningCount() {
		return identExpiryWarningCount;
	}

	public void setIdentExpiryWarningCount(Integer identExpiryWarningCount) {
		this.identExpiryWarningCount = identExpiryWarningCount;
	}

	public Integer getIdentExpiryWarningDays() {
		return identExpiryWarningDays;
	}

	public void setIdentExpiryWarningDays(Integer identExpiryWarningDays) {
		this.identExpiryWarningDays = identExpiryWarningDays;
	}

	public boolean isIdentificationSkippable() {
		return Boolean.TRUE.equals(identificationSkippable);
	}

	public void setIdentificationSkippable(Boolean identificationSkippable) {
		this.identificationSkippable = identificationSkippable;
	}

	public Integer getInactiveDeleteHours() {
		return inactiveDeleteHours;
	}

	public void setInactiveDeleteHours(Integer inactiveDeleteHours) {
		this.inactiveDeleteHours = inactiveDeleteHours;
	}

	public String getInformExternOnCancel() {
		return informExternOnCancel;
	}

	public void setInformExternOnCancel(String informExternOnCancel) {
		this.informExternOnCancel = informExternOnCancel;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformExternOnCancel(Boolean informExternOnCancel) {
		// A null Boolean clears the column to null rather than storing "false". TRUE and FALSE
		// become "true" and "false" through toString, which the alias is* methods read back with
		// isSetTrue.
		setInformExternOnCancel(informExternOnCancel == null ? (String) null : informExternOnCancel.toString());
	}

	public String getInformExternOnError() {
		return informExternOnError;
	}

	public void setInformExternOnError(String informExternOnError) {
		this.informExternOnError = informExternOnError;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformExternOnError(Boolean informExternOnError) {
		setInformExternOnError(informExternOnError == null ? (String) null : informExternOnError.toString());
	}

	public String getInformExternOnFinish() {
		return informExternOnFinish;
	}

	public void setInformExternOnFinish(String informExternOnFinish) {
		this.informExternOnFinish = informExternOnFinish;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformExternOnFinish(Boolean informExternOnFinish) {
		setInformExternOnFinish(informExternOnFinish == null ? (String) null : informExternOnFinish.toString());
	}

	public Boolean getInformExternOnUpdate() {
		return informExternOnUpdate;
	}

	public void setInformExternOnUpdate(Boolean informExternOnUpdate) {
		this.informExternOnUpdate = informExternOnUpdate;
	}

	public Integer getInformHours() {
		return informHours;
	}

	public void setInformHours(Integer informHours) {
		this.informHours = informHours;
	}

	public Integer getInformIntervalHours() {
		return informIntervalHours;
	}

	public void setInformIntervalHours(Integer informIntervalHours) {
		this.informIntervalHours = informIntervalHours;
	}

	public String getInformSignerOnCancel() {
		return informSignerOnCancel;
	}

	public void setInformSignerOnCancel(String informSignerOnCancel) {
		this.informSignerOnCancel = informSignerOnCancel;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformSignerOnCancel(Boolean informSignerOnCancel) {
		setInformSignerOnCancel(informSignerOnCancel == null ? (String) null : informSignerOnCancel.toString());
	}

	public boolean isInformSignerOnError() {
		return Boolean.TRUE.equals(informSignerOnError);
	}

	public void setInformSignerOnError(Boolean informSignerOnError) {
		this.informSignerOnError = informSignerOnError;
	}

	public String getInformSignerOnFinish() {
		return informSignerOnFinish;
	}

	public void setInformSignerOnFinish(String informSignerOnFinish) {
		this.informSignerOnFinish = informSignerOnFinish;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformSignerOnFinish(Boolean informSignerOnFinish) {
		setInformSignerOnFinish(informSignerOnFinish == null ? (String) null : informSignerOnFinish.toString());
	}

	public Boolean getInformSignerOnUpdate() {
		return informSignerOnUpdate;
	}

	public void setInformSignerOnUpdate(Boolean informSignerOnUpdate) {
		this.informSignerOnUpdate = informSignerOnUpdate;
	}

	public Boolean getInformWlfStrtAtEnd() {
		return informWlfStrtAtEnd;
	}

	public void setInformWlfStrtAtEnd(Boolean informWlfStrtAtEnd) {
		this.informWlfStrtAtEnd = informWlfStrtAtEnd;
	}

	public String getInformWorkflowStarterOnCancel() {
		return informWorkflowStarterOnCancel;
	}

	public void setInformWorkflowStarterOnCancel(String informWorkflowStarterOnCancel) {
		this.informWorkflowStarterOnCancel = informWorkflowStarterOnCancel;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformWorkflowStarterOnCancel(Boolean informWorkflowStarterOnCancel) {
		setInformWorkflowStarterOnCancel(informWorkflowStarterOnCancel == null ? (String) null : informWorkflowStarterOnCancel.toString());
	}

	public String getInformWorkflowStarterOnError() {
		return informWorkflowStarterOnError;
	}

	public void setInformWorkflowStarterOnError(String informWorkflowStarterOnError) {
		this.informWorkflowStarterOnError = informWorkflowStarterOnError;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformWorkflowStarterOnError(Boolean informWorkflowStarterOnError) {
		setInformWorkflowStarterOnError(informWorkflowStarterOnError == null ? (String) null : informWorkflowStarterOnError.toString());
	}

	public String getInformWorkflowStarterOnFinish() {
		return informWorkflowStarterOnFinish;
	}

	public void setInformWorkflowStarterOnFinish(String informWorkflowStarterOnFinish) {
		this.informWorkflowStarterOnFinish = informWorkflowStarterOnFinish;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformWorkflowStarterOnFinish(Boolean informWorkflowStarterOnFinish) {
		setInformWorkflowStarterOnFinish(informWorkflowStarterOnFinish == null ? (String) null : informWorkflowStarterOnFinish.toString());
	}

	public Boolean getInformWorkflowStarterOnUpdate() {
		return informWorkflowStarterOnUpdate;
	}

	public void setInformWorkflowStarterOnUpdate(Boolean informWorkflowStarterOnUpdate) {
		this.informWorkflowStarterOnUpdate = informWorkflowStarterOnUpdate;
	}

	public Boolean getKiEnabled() {
		return kiEnabled;
	}

	public void setKiEnabled(Boolean kiEnabled) {
		this.kiEnabled = kiEnabled;
	}

	public String getKiServerUrl() {
		return kiServerUrl;
	}

	public void setKiServerUrl(String kiServerUrl) {
		this.kiServerUrl = kiServerUrl;
	}

	public Long getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}

	public boolean isLdapApproval() {
		return Boolean.TRUE.equals(ldapApproval);
	}

	public void setLdapApproval(Boolean ldapApproval) {
		this.ldapApproval = ldapApproval;
	}

	public String getMailAddressOnCancl() {
		return mailAddressOnCancl;
	}

	public void setMailAddressOnCancl(String mailAddressOnCancl) {
		this.mailAddressOnCancl = mailAddressOnCancl;
	}

	public String getMailAddressOnError() {
		return mailAddressOnError;
	}

	public void setMailAddressOnError(String mailAddressOnError) {
		this.mailAddressOnError = mailAddressOnError;
	}

	public Integer getMailDefaultLanguageId() {
		return mailDefaultLanguageId;
	}

	public void setMailDefaultLanguageId(Integer mailDefaultLanguageId) {
		this.mailDefaultLanguageId = mailDefaultLanguageId;
	}

	public Integer getMaxAttachmentSizeMb() {
		return maxAttachmentSizeMb;
	}

	public void setMaxAttachmentSizeMb(Integer maxAttachmentSizeMb) {
		this.maxAttachmentSizeMb = maxAttachmentSizeMb;
	}

	public Integer getMaxInformCount() {
		return maxInformCount;
	}

	public void setMaxInformCount(Integer maxInformCount) {
		this.maxInformCount = maxInformCount;
	}

	public Integer getMaxReminderCount() {
		return maxReminderCount;
	}

	public void setMaxReminderCount(Integer maxReminderCount) {
		this.maxReminderCount = maxReminderCount;
	}

	public Long getMaxSignerReminders() {
		return maxSignerReminders;
	}

	public void setMaxSignerReminders(Long maxSignerReminders) {
		this.maxSignerReminders = maxSignerReminders;
	}

	public Integer getMaxSizeMailAttachment() {
		return maxSizeMailAttachment;
	}

	public void setMaxSizeMailAttachment(Integer maxSizeMailAttachment) {
		this.maxSizeMailAttachment = maxSizeMailAttachment;
	}

	public Long getMaxStarterReminders() {
		return maxStarterReminders;
	}

	public void setMaxStarterReminders(Long maxStarterReminders) {
		this.maxStarterReminders = maxStarterReminders;
	}

	public Boolean getMustSetInvalidMsg() {
		return mustSetInvalidMsg;
	}

	public void setMustSetInvalidMsg(Boolean mustSetInvalidMsg) {
		this.mustSetInvalidMsg = mustSetInvalidMsg;
	}

	public Boolean getMustSetPlaceholder() {
		return mustSetPlaceholder;
	}

	public void setMustSetPlaceholder(Boolean mustSetPlaceholder) {
		this.mustSetPlaceholder = mustSetPlaceholder;
	}

	public Boolean getMustSetRejectMsg() {
		return mustSetRejectMsg;
	}

	public void setMustSetRejectMsg(Boolean mustSetRejectMsg) {
		this.mustSetRejectMsg = mustSetRejectMsg;
	}

	public Boolean getMustSetRevokeMsg() {
		return mustSetRevokeMsg;
	}

	public void setMustSetRevokeMsg(Boolean mustSetRevokeMsg) {
		this.mustSetRevokeMsg = mustSetRevokeMsg;
	}

	public Boolean getMustSetWorkflowName() {
		return mustSetWorkflowName;
	}

	public void setMustSetWorkflowName(Boolean mustSetWorkflowName) {
		this.mustSetWorkflowName = mustSetWorkflowName;
	}

	public boolean isNotifyEnabled() {
		return Boolean.TRUE.equals(notifyEnabled);
	}

	public void setNotifyEnabled(Boolean notifyEnabled) {
		this.notifyEnabled = notifyEnabled;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public boolean isPdfOnly() {
		return Boolean.TRUE.equals(pdfOnly);
	}

	public void setPdfOnly(Boolean pdfOnly) {
		this.pdfOnly = pdfOnly;
	}

	public boolean isPermalinkActive() {
		return Boolean.TRUE.equals(permalinkActive);
	}

	public void setPermalinkActive(Boolean permalinkActive) {
		this.permalinkActive = permalinkActive;
	}

	public Boolean getPermalinkUserListAllowed() {
		return permalinkUserListAllowed;
	}

	public void setPermalinkUserListAllowed(Boolean permalinkUserListAllowed) {
		this.permalinkUserListAllowed = permalinkUserListAllowed;
	}

	public boolean isPhoneNumberInMail() {
		return Boolean.TRUE.equals(phoneNumberInMail);
	}

	public void setPhoneNumberInMail(Boolean phoneNumberInMail) {
		this.phoneNumberInMail = phoneNumberInMail;
	}

	public Integer getPortfolioCheckInterval() {
		return portfolioCheckInterval;
	}

	public void setPortfolioCheckInterval(Integer portfolioCheckInterval) {
		this.portfolioCheckInterval = portfolioCheckInterval;
	}

	public Integer getPortfolioLockDuration() {
		return portfolioLockDuration;
	}

	public void setPortfolioLockDuration(Integer portfolioLockDuration) {
		this.portfolioLockDuration = portfolioLockDuration;
	}

	public Integer getPortfolioVirusScanWait() {
		return portfolioVirusScanWait;
	}

	public void setPortfolioVirusScanWait(Integer portfolioVirusScanWait) {
		this.portfolioVirusScanWait = portfolioVirusScanWait;
	}

	public boolean isQualifiedRemoteSealEnabled() {
		return Boolean.TRUE.equals(qualifiedRemoteSealEnabled);
	}

	public void setQualifiedRemoteSealEnabled(Boolean qualifiedRemoteSealEnabled) {
		this.qualifiedRemoteSealEnabled = qualifiedRemoteSealEnabled;
	}

	public boolean isQualifiedRemoteSignatureEnabled() {
		return Boolean.TRUE.equals(qualifiedRemoteSignatureEnabled);
	}

	public void setQualifiedRemoteSignatureEnabled(Boolean qualifiedRemoteSignatureEnabled) {
		this.qualifiedRemoteSignatureEnabled = qualifiedRemoteSignatureEnabled;
	}

	public Boolean getReferenceAllowExtern() {
		return referenceAllowExtern;
	}

	public void setReferenceAllowExtern(Boolean referenceAllowExtern) {
		this.referenceAllowExtern = referenceAllowExtern;
	}

	public Boolean getReferenceAllowIntern() {
		return referenceAllowIntern;
	}

	public void setReferenceAllowIntern(Boolean referenceAllowIntern) {
		this.referenceAllowIntern = referenceAllowIntern;
	}

	public boolean isReidentifyAllowed() {
		return Boolean.TRUE.equals(reidentifyAllowed);
	}

	public void setReidentifyAllowed(Boolean reidentifyAllowed) {
		this.reidentifyAllowed = reidentifyAllowed;
	}

	public Long getRemSigAccountDeletionDays() {
		return remSigAccountDeletionDays;
	}

	public void setRemSigAccountDeletionDays(Long remSigAccountDeletionDays) {
		this.remSigAccountDeletionDays = remSigAccountDeletionDays;
	}

	public Long getRemSigAccountInactivityDays() {
		return remSigAccountInactivityDays;
	}

	public void setRemSigAccountInactivityDays(Long remSigAccountInactivityDays) {
		this.remSigAccountInactivityDays = remSigAccountInactivityDays;
	}

	public Integer getRemindIntervalHours() {
		return remindIntervalHours;
	}

	public void setRemindIntervalHours(Integer remindIntervalHours) {
		this.remindIntervalHours = remindIntervalHours;
	}

	public Integer getReminderHours() {
		return reminderHours;
	}

	public void setReminderHours(Integer reminderHours) {
		this.reminderHours = reminderHours;
	}

	public Long getRemoteSigProvId() {
		return remoteSigProvId;
	}

	public void setRemoteSigProvId(Long remoteSigProvId) {
		this.remoteSigProvId = remoteSigProvId;
	}

	public boolean isRoleDashboardEnabled() {
		return Boolean.TRUE.equals(roleDashboardEnabled);
	}

	public void setRoleDashboardEnabled(Boolean roleDashboardEnabled) {
		this.roleDashboardEnabled = roleDashboardEnabled;
	}

	public Boolean getSaveUnsignedProtocol() {
		return saveUnsignedProtocol;
	}

	public void setSaveUnsignedProtocol(Boolean saveUnsignedProtocol) {
		this.saveUnsignedProtocol = saveUnsignedProtocol;
	}

	public boolean isScopeRestricted() {
		return Boolean.TRUE.equals(scopeRestricted);
	}

	public void setScopeRestricted(Boolean scopeRestricted) {
		this.scopeRestricted = scopeRestricted;
	}

	public boolean isSealApprovalEnforced() {
		return Boolean.TRUE.equals(sealApprovalEnforced);
	}

	public void setSealApprovalEnforced(Boolean sealApprovalEnforced) {
		this.sealApprovalEnforced = sealApprovalEnforced;
	}

	public boolean isSealApprovalMailOtp() {
		return Boolean.TRUE.equals(sealApprovalMailOtp);
	}

	public void setSealApprovalMailOtp(Boolean sealApprovalMailOtp) {
		this.sealApprovalMailOtp = sealApprovalMailOtp;
	}

	public boolean isSealApprovalPassword() {
		return Boolean.TRUE.equals(sealApprovalPassword);
	}

	public void setSealApprovalPassword(Boolean sealApprovalPassword) {
		this.sealApprovalPassword = sealApprovalPassword;
	}

	public boolean isSealApprovalRequired() {
		return Boolean.TRUE.equals(sealApprovalRequired);
	}

	public void setSealApprovalRequired(Boolean sealApprovalRequired) {
		this.sealApprovalRequired = sealApprovalRequired;
	}

	public boolean isSealApprovalSmsOtp() {
		return Boolean.TRUE.equals(sealApprovalSmsOtp);
	}

	public void setSealApprovalSmsOtp(Boolean sealApprovalSmsOtp) {
		this.sealApprovalSmsOtp = sealApprovalSmsOtp;
	}

	public Boolean getSealDocuments() {
		return sealDocuments;
	}

	public void setSealDocuments(Boolean sealDocuments) {
		this.sealDocuments = sealDocuments;
	}

	public Long getSealGroupId() {
		return sealGroupId;
	}

	public void setSealGroupId(Long sealGroupId) {
		this.sealGroupId = sealGroupId;
	}

	public Long getSealId() {
		return sealId;
	}

	public void setSealId(Long sealId) {
		this.sealId = sealId;
	}

	public Boolean getSealProtocols() {
		return sealProtocols;
	}

	public void setSealProtocols(Boolean sealProtocols) {
		this.sealProtocols = sealProtocols;
	}

	public Boolean getSealProtocolsAtEnd() {
		return sealProtocolsAtEnd;
	}

	public void setSealProtocolsAtEnd(Boolean sealProtocolsAtEnd) {
		this.sealProtocolsAtEnd = sealProtocolsAtEnd;
	}

	public boolean isSecSignerEnabled() {
		return Boolean.TRUE.equals(secSignerEnabled);
	}

	public void setSecSignerEnabled(Boolean secSignerEnabled) {
		this.secSignerEnabled = secSignerEnabled;
	}

	public Boolean getSendExtDownloadLink() {
		return sendExtDownloadLink;
	}

	public void setSendExtDownloadLink(Boolean sendExtDownloadLink) {
		this.sendExtDownloadLink = sendExtDownloadLink;
	}

	public boolean isServiceApproval() {
		return Boolean.TRUE.equals(serviceApproval);
	}

	public void setServiceApproval(Boolean serviceApproval) {
		this.serviceApproval = serviceApproval;
	}

	public Boolean getShowAdhocWorkflowSplit() {
		return showAdhocWorkflowSplit;
	}

	public void setShowAdhocWorkflowSplit(Boolean showAdhocWorkflowSplit) {
		this.showAdhocWorkflowSplit = showAdhocWorkflowSplit;
	}

	public Boolean getShowAgreeButton() {
		return showAgreeButton;
	}

	public void setShowAgreeButton(Boolean showAgreeButton) {
		this.showAgreeButton = showAgreeButton;
	}

	public Boolean getShowCreateTsp() {
		return showCreateTsp;
	}

	public void setShowCreateTsp(Boolean showCreateTsp) {
		this.showCreateTsp = showCreateTsp;
	}

	public Boolean getShowDashboardSplitView() {
		return showDashboardSplitView;
	}

	public void setShowDashboardSplitView(Boolean showDashboardSplitView) {
		this.showDashboardSplitView = showDashboardSplitView;
	}

	public Boolean getShowDownloadButton() {
		return showDownloadButton;
	}

	public void setShowDownloadButton(Boolean showDownloadButton) {
		this.showDownloadButton = showDownloadButton;
	}

	public Boolean getShowErrorCodes() {
		return showErrorCodes;
	}

	public void setShowErrorCodes(Boolean showErrorCodes) {
		this.showErrorCodes = showErrorCodes;
	}

	public Boolean getShowExtDocAccessMsg() {
		return showExtDocAccessMsg;
	}

	public void setShowExtDocAccessMsg(Boolean showExtDocAccessMsg) {
		this.showExtDocAccessMsg = showExtDocAccessMsg;
	}

	public Boolean getShowExtDownloadPortfolio() {
		return showExtDownloadPortfolio;
	}

	public void setShowExtDownloadPortfolio(Boolean showExtDownloadPortfolio) {
		this.showExtDownloadPortfolio = showExtDownloadPortfolio;
	}

	public Boolean getShowExtDownloadSignButton() {
		return showExtDownloadSignButton;
	}

	public void setShowExtDownloadSignButton(Boolean showExtDownloadSignButton) {
		this.showExtDownloadSignButton = showExtDownloadSignButton;
	}

	public Boolean getShowExtRemoteSigRegButton() {
		return showExtRemoteSigRegButton;
	}

	public void setShowExtRemoteSigRegButton(Boolean showExtRemoteSigRegButton) {
		this.showExtRemoteSigRegButton = showExtRemoteSigRegButton;
	}

	public Boolean getShowOtherSigAnnotsOnSig() {
		return showOtherSigAnnotsOnSig;
	}

	public void setShowOtherSigAnnotsOnSig(Boolean showOtherSigAnnotsOnSig) {
		this.showOtherSigAnnotsOnSig = showOtherSigAnnotsOnSig;
	}

	public Boolean getShowPdfOnlyButton() {
		return showPdfOnlyButton;
	}

	public void setShowPdfOnlyButton(Boolean showPdfOnlyButton) {
		this.showPdfOnlyButton = showPdfOnlyButton;
	}

	public Boolean getShowPerProcuraSelection() {
		return showPerProcuraSelection;
	}

	public void setShowPerProcuraSelection(Boolean showPerProcuraSelection) {
		this.showPerProcuraSelection = showPerProcuraSelection;
	}

	public Boolean getShowRemoteSigRegButton() {
		return showRemoteSigRegButton;
	}

	public void setShowRemoteSigRegButton(Boolean showRemoteSigRegButton) {
		this.showRemoteSigRegButton = showRemoteSigRegButton;
	}

	public Boolean getShowSignByMeButton() {
		return showSignByMeButton;
	}

	public void setShowSignByMeButton(Boolean showSignByMeButton) {
		this.showSignByMeButton = showSignByMeButton;
	}

	public Boolean getShowSignerOrdered() {
		return showSignerOrdered;
	}

	public void setShowSignerOrdered(Boolean showSignerOrdered) {
		this.showSignerOrdered = showSignerOrdered;
	}

	public Boolean getShowTemplatesInDashboard() {
		return showTemplatesInDashboard;
	}

	public void setShowTemplatesInDashboard(Boolean showTemplatesInDashboard) {
		this.showTemplatesInDashboard = showTemplatesInDashboard;
	}

	public Boolean getShowWorkflowsInDashboard() {
		return showWorkflowsInDashboard;
	}

	public void setShowWorkflowsInDashboard(Boolean showWorkflowsInDashboard) {
		this.showWorkflowsInDashboard = showWorkflowsInDashboard;
	}

	public boolean isSigApprovalEnabled() {
		return Boolean.TRUE.equals(sigApprovalEnabled);
	}

	public void setSigApprovalEnabled(Boolean sigApprovalEnabled) {
		this.sigApprovalEnabled = sigApprovalEnabled;
	}

	public Long getSigCertUserIdId() {
		return sigCertUserIdId;
	}

	public void setSigCertUserIdId(Long sigCertUserIdId) {
		this.sigCertUserIdId = sigCertUserIdId;
	}

	public Boolean getSignAllDocuments() {
		return signAllDocuments;
	}

	public void setSignAllDocuments(Boolean signAllDocuments) {
		this.signAllDocuments = signAllDocuments;
	}

	public Boolean getSignAllProtocols() {
		return signAllProtocols;
	}

	public void setSignAllProtocols(Boolean signAllProtocols) {
		this.signAllProtocols = signAllProtocols;
	}

	public Boolean getSignDocuments() {
		return signDocuments;
	}

	public void setSignDocuments(Boolean signDocuments) {
		this.signDocuments = signDocuments;
	}

	public boolean isSignMeLandlineNrOnly() {
		return Boolean.TRUE.equals(signMeLandlineNrOnly);
	}

	public void setSignMeLandlineNrOnly(Boolean signMeLandlineNrOnly) {
		this.signMeLandlineNrOnly = signMeLandlineNrOnly;
	}

	public boolean isSignMeMobilePhoneNrOnly() {
		return Boolean.TRUE.equals(signMeMobilePhoneNrOnly);
	}

	public void setSignMeMobilePhoneNrOnly(Boolean signMeMobilePhoneNrOnly) {
		this.signMeMobilePhoneNrOnly = signMeMobilePhoneNrOnly;
	}

	public Boolean getSignProtocols() {
		return signProtocols;
	}

	public void setSignProtocols(Boolean signProtocols) {
		this.signProtocols = signProtocols;
	}

	public boolean isSignatureEnabled() {
		return Boolean.TRUE.equals(signatureEnabled);
	}

	public void setSignatureEnabled(Boolean signatureEnabled) {
		this.signatureEnabled = signatureEnabled;
	}

	public Boolean getSignerAreVisible() {
		return signerAreVisible;
	}

	public void setSignerAreVisible(Boolean signerAreVisible) {
		this.signerAreVisible = signerAreVisible;
	}

	public Boolean getSignerAutoDelegate() {
		return signerAutoDelegate;
	}

	public void setSignerAutoDelegate(Boolean signerAutoDelegate) {
		this.signerAutoDelegate = signerAutoDelegate;
	}

	public String getSignerOrdered() {
		return signerOrdered;
	}

	public void setSignerOrdered(String signerOrdered) {
		this.signerOrdered = signerOrdered;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setSignerOrdered(Boolean signerOrdered) {
		setSignerOrdered(signerOrdered == null ? (String) null : signerOrdered.toString());
	}

	public Long getSignerReminderDays() {
		return signerReminderDays;
	}

	public void setSignerReminderDays(Long signerReminderDays) {
		this.signerReminderDays = signerReminderDays;
	}

	public Long getSignerReminderInterval() {
		return signerReminderInterval;
	}

	public void setSignerReminderInterval(Long signerReminderInterval) {
		this.signerReminderInterval = signerReminderInterval;
	}

	public boolean isSignerRoleWorkflowManager() {
		return Boolean.TRUE.equals(signerRoleWorkflowManager);
	}

	public void setSignerRoleWorkflowManager(Boolean signerRoleWorkflowManager) {
		this.signerRoleWorkflowManager = signerRoleWorkflowManager;
	}

	public boolean isSignerRoleWorkflowObserver() {
		return Boolean.TRUE.equals(signerRoleWorkflowObserver);
	}

	public void setSignerRoleWorkflowObserver(Boolean signerRoleWorkflowObserver) {
		this.signerRoleWorkflowObserver = signerRoleWorkflowObserver;
	}

	public boolean isSimpleRemoteSignatureEnabled() {
		return Boolean.TRUE.equals(simpleRemoteSignatureEnabled);
	}

	public void setSimpleRemoteSignatureEnabled(Boolean simpleRemoteSignatureEnabled) {
		this.simpleRemoteSignatureEnabled = simpleRemoteSignatureEnabled;
	}

	public boolean isSimpleSignatureEnabled() {
		return Boolean.TRUE.equals(simpleSignatureEnabled);
	}

	public void setSimpleSignatureEnabled(Boolean simpleSignatureEnabled) {
		this.simpleSignatureEnabled = simpleSignatureEnabled;
	}

	public boolean isSmsNotificationEnabled() {
		return Boolean.TRUE.equals(smsNotificationEnabled);
	}

	public void setSmsNotificationEnabled(Boolean smsNotificationEnabled) {
		this.smsNotificationEnabled = smsNotificationEnabled;
	}

	public boolean isSmsOtpRequired() {
		return Boolean.TRUE.equals(smsOtpRequired);
	}

	public void setSmsOtpRequired(Boolean smsOtpRequired) {
		this.smsOtpRequired = smsOtpRequired;
	}

	public Long getSoftSignUnitId() {
		return softSignUnitId;
	}

	public void setSoftSignUnitId(Long softSignUnitId) {
		this.softSignUnitId = softSignUnitId;
	}

	public Long getSourceOrgId() {
		return sourceOrgId;
	}

	public void setSourceOrgId(Long sourceOrgId) {
		this.sourceOrgId = sourceOrgId;
	}

	public Long getStarterInfoDays() {
		return starterInfoDays;
	}

	public void setStarterInfoDays(Long starterInfoDays) {
		this.starterInfoDays = starterInfoDays;
	}

	public Long getStarterReminderInterval() {
		return starterReminderInterval;
	}

	public void setStarterReminderInterval(Long starterReminderInterval) {
		this.starterReminderInterval = starterReminderInterval;
	}

	public boolean isTemplateUiEnabled() {
		return Boolean.TRUE.equals(templateUiEnabled);
	}

	public void setTemplateUiEnabled(Boolean templateUiEnabled) {
		this.templateUiEnabled = templateUiEnabled;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Boolean getTimestampDocuments() {
		return timestampDocuments;
	}

	public void setTimestampDocuments(Boolean timestampDocuments) {
		this.timestampDocuments = timestampDocuments;
	}

	public Boolean getTimestampProtocols() {
		return timestampProtocols;
	}

	public void setTimestampProtocols(Boolean timestampProtocols) {
		this.timestampProtocols = timestampProtocols;
	}

	public boolean isUniqueNames() {
		return Boolean.TRUE.equals(uniqueNames);
	}

	public void setUniqueNames(Boolean uniqueNames) {
		this.uniqueNames = uniqueNames;
	}

	public Boolean getUseAutoSigPos() {
		return useAutoSigPos;
	}

	public void setUseAutoSigPos(Boolean useAutoSigPos) {
		this.useAutoSigPos = useAutoSigPos;
	}

	public Boolean getUseKiAutoSigPos() {
		return useKiAutoSigPos;
	}

	public void setUseKiAutoSigPos(Boolean useKiAutoSigPos) {
		this.useKiAutoSigPos = useKiAutoSigPos;
	}

	public Boolean getUseOptGroups() {
		return useOptGroups;
	}

	public void setUseOptGroups(Boolean useOptGroups) {
		this.useOptGroups = useOptGroups;
	}

	public Boolean getUseWorkflowNameAsFile() {
		return useWorkflowNameAsFile;
	}

	public void setUseWorkflowNameAsFile(Boolean useWorkflowNameAsFile) {
		this.useWorkflowNameAsFile = useWorkflowNameAsFile;
	}

	public boolean isUserApproval() {
		return Boolean.TRUE.equals(userApproval);
	}

	public void setUserApproval(Boolean userApproval) {
		this.userApproval = userApproval;
	}

	public Boolean getUserNameIsMailAddress() {
		return userNameIsMailAddress;
	}

	public void setUserNameIsMailAddress(Boolean userNameIsMailAddress) {
		this.userNameIsMailAddress = userNameIsMailAddress;
	}

	public Boolean getUserSearchAddressBook() {
		return userSearchAddressBook;
	}

	public void setUserSearchAddressBook(Boolean userSearchAddressBook) {
		this.userSearchAddressBook = userSearchAddressBook;
	}

	public Boolean getUserSearchContingent() {
		return userSearchContingent;
	}

	public void setUserSearchContingent(Boolean userSearchContingent) {
		this.userSearchContingent = userSearchContingent;
	}

	public Boolean getUserSearchTenant() {
		return userSearchTenant;
	}

	public void setUserSearchTenant(Boolean userSearchTenant) {
		this.userSearchTenant = userSearchTenant;
	}

	public Boolean getVerifyStepsInCheck() {
		return verifyStepsInCheck;
	}

	public void setVerifyStepsInCheck(Boolean verifyStepsInCheck) {
		this.verifyStepsInCheck = verifyStepsInCheck;
	}

	public String getVisibleActions() {
		return visibleActions;
	}

	public void setVisibleActions(String visibleActions) {
		this.visibleActions = visibleActions;
	}

	public Boolean getWorkflowEditable() {
		return workflowEditable;
	}

	public void setWorkflowEditable(Boolean workflowEditable) {
		this.workflowEditable = workflowEditable;
	}

	public Boolean getWorkflowInvalidatable() {
		return workflowInvalidatable;
	}

	public void setWorkflowInvalidatable(Boolean workflowInvalidatable) {
		this.workflowInvalidatable = workflowInvalidatable;
	}

	public Boolean getWorkflowInvalidatableExt() {
		return workflowInvalidatableExt;
	}

	public void setWorkflowInvalidatableExt(Boolean workflowInvalidatableExt) {
		this.workflowInvalidatableExt = workflowInvalidatableExt;
	}

	public Integer getWorkflowLifespan() {
		return workflowLifespan;
	}

	public void setWorkflowLifespan(Integer workflowLifespan) {
		this.workflowLifespan = workflowLifespan;
	}

	public Boolean getWorkflowNameUnique() {
		return workflowNameUnique;
	}

	public void setWorkflowNameUnique(Boolean workflowNameUnique) {
		this.workflowNameUnique = workflowNameUnique;
	}

	public boolean isWorkflowUiEnabled() {
		return Boolean.TRUE.equals(workflowUiEnabled);
	}

	public void setWorkflowUiEnabled(Boolean workflowUiEnabled) {
		this.workflowUiEnabled = workflowUiEnabled;
	}

	/**
	 * The same attribute as userSearchAddressBook.
	 */
	public boolean isAddressbookSearchEnabled() {
		// The getter maps null to false, while getUserSearchAddressBook returns the same field
		// raw, null included.
		return Boolean.TRUE.equals(userSearchAddressBook);
	}

	public void setAddressbookSearchEnabled(Boolean addressbookSearchEnabled) {
		this.userSearchAddressBook = addressbookSearchEnabled;
	}

	/**
	 * The same attribute as allowExternalUser.
	 */
	public Boolean getAllowExternalSigners() {
		return allowExternalUser;
	}

	public void setAllowExternalSigners(Boolean allowExternalSigners) {
		this.allowExternalUser = allowExternalSigners;
	}

	/**
	 * The same attribute as allowPlaceholder.
	 */
	public Boolean getAllowPlaceholderSigners() {
		return allowPlaceholder;
	}

	public void setAllowPlaceholderSigners(Boolean allowPlaceholderSigners) {
		this.allowPlaceholder = allowPlaceholderSigners;
	}

	/**
	 * The same attribute as allowUserGroups.
	 */
	public Boolean getAllowUsergroupSigners() {
		return allowUserGroups;
	}

	public void setAllowUsergroupSigners(Boolean allowUsergroupSigners) {
		this.allowUserGroups = allowUsergroupSigners;
	}

	/**
	 * The same attribute as archiveEmailAddress.
	 */
	public String getArchiveMailAddress() {
		return archiveEmailAddress;
	}

	public void setArchiveMailAddress(String archiveMailAddress) {
		this.archiveEmailAddress = archiveMailAddress;
	}

	/**
	 * The same attribute as mailAddressOnCancl.
	 */
	public String getCancelledMailAddress() {
		return mailAddressOnCancl;
	}

	public void setCancelledMailAddress(String cancelledMailAddress) {
		this.mailAddressOnCancl = cancelledMailAddress;
	}

	/**
	 * The same attribute as allowClosures.
	 */
	public boolean isClosuresAllowed() {
		// The method reads null as false, while getAllowClosures returns the same field raw.
		return Boolean.TRUE.equals(allowClosures);
	}

	public void setClosuresAllowed(Boolean closuresAllowed) {
		this.allowClosures = closuresAllowed;
	}

	/**
	 * The same attribute as userSearchContingent.
	 */
	public boolean isContingentSearchEnabled() {
		return Boolean.TRUE.equals(userSearchContingent);
	}

	public void setContingentSearchEnabled(Boolean contingentSearchEnabled) {
		this.userSearchContingent = contingentSearchEnabled;
	}

	/**
	 * The same attribute as mailAddressOnCancl.
	 */
	public String getEmailAddressOnCancel() {
		return mailAddressOnCancl;
	}

	public void setEmailAddressOnCancel(String emailAddressOnCancel) {
		this.mailAddressOnCancl = emailAddressOnCancel;
	}

	/**
	 * The same attribute as mailAddressOnError.
	 */
	public String getEmailAddressOnError() {
		return mailAddressOnError;
	}

	public void setEmailAddressOnError(String emailAddressOnError) {
		this.mailAddressOnError = emailAddressOnError;
	}

	/**
	 * The same attribute as mailAddressOnError.
	 */
	public String getErrorMailAddress() {
		return mailAddressOnError;
	}

	public void setErrorMailAddress(String errorMailAddress) {
		this.mailAddressOnError = errorMailAddress;
	}

	/**
	 * The same attribute as externMustOtpMail.
	 */
	public Boolean getExternalMailOtpRequired() {
		return externMustOtpMail;
	}

	public void setExternalMailOtpRequired(Boolean externalMailOtpRequired) {
		this.externMustOtpMail = externalMailOtpRequired;
	}

	/**
	 * The same attribute as externMustOtpSms.
	 */
	public Boolean getExternalSmsOtpRequired() {
		return externMustOtpSms;
	}

	public void setExternalSmsOtpRequired(Boolean externalSmsOtpRequired) {
		this.externMustOtpSms = externalSmsOtpRequired;
	}

	/**
	 * The same attribute as informExternOnUpdate.
	 */
	public boolean isInformExternalAboutEdit() {
		return Boolean.TRUE.equals(informExternOnUpdate);
	}

	public void setInformExternalAboutEdit(Boolean informExternalAboutEdit) {
		this.informExternOnUpdate = informExternalAboutEdit;
	}

	/**
	 * The same attribute as informExternOnCancel.
	 */
	public boolean isInformExternalOnCancelled() {
		// The column is text, so it is tested with isSetTrue: "TRUE", " true " and "1" count as
		// on, while null, "false", "yes" and "0" count as off.
		return isSetTrue(informExternOnCancel);
	}

	public void setInformExternalOnCancelled(String informExternalOnCancelled) {
		this.informExternOnCancel = informExternalOnCancelled;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformExternalOnCancelled(boolean informExternalOnCancelled) {
		// A Boolean argument must be unboxed to match this overload, so passing a null Boolean
		// throws NullPointerException. To clear the column, pass a null String, which selects the
		// String overload.
		setInformExternalOnCancelled(String.valueOf(informExternalOnCancelled));
	}

	/**
	 * The same attribute as informExternOnError.
	 */
	public boolean isInformExternalOnError() {
		return isSetTrue(informExternOnError);
	}

	public void setInformExternalOnError(String informExternalOnError) {
		this.informExternOnError = informExternalOnError;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformExternalOnError(boolean informExternalOnError) {
		setInformExternalOnError(String.valueOf(informExternalOnError));
	}

	/**
	 * The same attribute as informExternOnFinish.
	 */
	public boolean isInformExternalOnFinished() {
		return isSetTrue(informExternOnFinish);
	}

	public void setInformExternalOnFinished(String informExternalOnFinished) {
		this.informExternOnFinish = informExternalOnFinished;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformExternalOnFinished(boolean informExternalOnFinished) {
		setInformExternalOnFinished(String.valueOf(informExternalOnFinished));
	}

	/**
	 * The same attribute as informSignerOnUpdate.
	 */
	public boolean isInformSignerAboutEdit() {
		return Boolean.TRUE.equals(informSignerOnUpdate);
	}

	public void setInformSignerAboutEdit(Boolean informSignerAboutEdit) {
		this.informSignerOnUpdate = informSignerAboutEdit;
	}

	/**
	 * The same attribute as informSignerOnCancel.
	 */
	public boolean isInformSignerOnCancelled() {
		return isSetTrue(informSignerOnCancel);
	}

	public void setInformSignerOnCancelled(String informSignerOnCancelled) {
		this.informSignerOnCancel = informSignerOnCancelled;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformSignerOnCancelled(boolean informSignerOnCancelled) {
		setInformSignerOnCancelled(String.valueOf(informSignerOnCancelled));
	}

	/**
	 * The same attribute as informSignerOnFinish.
	 */
	public boolean isInformSignerOnFinished() {
		return isSetTrue(informSignerOnFinish);
	}

	public void setInformSignerOnFinished(String informSignerOnFinished) {
		this.informSignerOnFinish = informSignerOnFinished;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformSignerOnFinished(boolean informSignerOnFinished) {
		setInformSignerOnFinished(String.valueOf(informSignerOnFinished));
	}

	/**
	 * The same attribute as informWorkflowStarterOnCancel.
	 */
	public boolean isInformStarterOnCancelled() {
		return isSetTrue(informWorkflowStarterOnCancel);
	}

	public void setInformStarterOnCancelled(String informStarterOnCancelled) {
		this.informWorkflowStarterOnCancel = informStarterOnCancelled;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformStarterOnCancelled(boolean informStarterOnCancelled) {
		setInformStarterOnCancelled(String.valueOf(informStarterOnCancelled));
	}

	/**
	 * The same attribute as informWorkflowStarterOnError.
	 */
	public boolean isInformStarterOnError() {
		return isSetTrue(informWorkflowStarterOnError);
	}

	public void setInformStarterOnError(String informStarterOnError) {
		this.informWorkflowStarterOnError = informStarterOnError;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformStarterOnError(boolean informStarterOnError) {
		setInformStarterOnError(String.valueOf(informStarterOnError));
	}

	/**
	 * The same attribute as informWorkflowStarterOnFinish.
	 */
	public boolean isInformStarterOnFinished() {
		return isSetTrue(informWorkflowStarterOnFinish);
	}

	public void setInformStarterOnFinished(String informStarterOnFinished) {
		this.informWorkflowStarterOnFinish = informStarterOnFinished;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setInformStarterOnFinished(boolean informStarterOnFinished) {
		setInformStarterOnFinished(String.valueOf(informStarterOnFinished));
	}

	/**
	 * The same attribute as allowInitials.
	 */
	public boolean isInitialsEnabled() {
		return Boolean.TRUE.equals(allowInitials);
	}

	public void setInitialsEnabled(Boolean initialsEnabled) {
		this.allowInitials = initialsEnabled;
	}

	/**
	 * The same attribute as allowPlaceholder.
	 */
	public boolean isPlaceholderAllowed() {
		return Boolean.TRUE.equals(allowPlaceholder);
	}

	public void setPlaceholderAllowed(Boolean placeholderAllowed) {
		this.allowPlaceholder = placeholderAllowed;
	}

	/**
	 * The same attribute as signerOrdered.
	 */
	public boolean isSignerAreOrdered() {
		// The method reads the text switch with isSetTrue, so "1" and "True" both return true,
		// while null and "false" return false.
		return isSetTrue(signerOrdered);
	}

	public void setSignerAreOrdered(String signerAreOrdered) {
		this.signerOrdered = signerAreOrdered;
	}

	/** The switch as a setting value ("true" or "false"). */
	public void setSignerAreOrdered(boolean signerAreOrdered) {
		setSignerAreOrdered(String.valueOf(signerAreOrdered));
	}

	/**
	 * The same attribute as showDashboardSplitView.
	 */
	public boolean isSplitViewEnabled() {
		return Boolean.TRUE.equals(showDashboardSplitView);
	}

	public void setSplitViewEnabled(Boolean splitViewEnabled) {
		this.showDashboardSplitView = splitViewEnabled;
	}

	/**
	 * The same attribute as userSearchTenant.
	 */
	public boolean isTenantSearchEnabled() {
		return Boolean.TRUE.equals(userSearchTenant);
	}

	public void setTenantSearchEnabled(Boolean tenantSearchEnabled) {
		this.userSearchTenant = tenantSearchEnabled;
	}

	/**
	 * The same attribute as userNameIsMailAddress.
	 */
	public boolean isUsernameAsEmail() {
		return Boolean.TRUE.equals(userNameIsMailAddress);
	}

	public void setUsernameAsEmail(Boolean usernameAsEmail) {
		this.userNameIsMailAddress = usernameAsEmail;
	}

	/** The named settings of the org; not a column. */
	private Map<String, String> properties = new HashMap<>();

	/**
	 * The method returns the live map, not a copy, so entries a caller puts or removes change what
	 * every setting reader of this instance sees.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		// A null argument becomes a fresh empty map, so the readers fall through to the defaults
		// instead of meeting a null map. A non-null map is kept by reference, so later changes to
		// it show up here.
		this.properties = properties == null ? new HashMap<>() : properties;
	}

	/**
	 * @return the value of the named setting, else its default, else null
	 */
	public String getStringSetting(String name) {
		// A null name has no setting and no default, so the lookup ends here with null.
		if (name == null) {
			return null;
		}
		// An entry of the org wins over any default, even a blank one, because only null moves the
		// lookup on to the defaults.
		String value = properties == null ? null : properties.get(name);
		if (value == null) {
			// String defaults come next, so a name found there never reaches the long defaults.
			value = WorkflowSettingsDefaults.getStringDefaults().get(name);
		}
		if (value == null) {
			// Numeric defaults are turned into text so every caller gets one type back; a long
			// default of 30, for example, comes back as "30".
			Long longDefault = WorkflowSettingsDefaults.longDefaults.get(name);
			value = longDefault == null ? null : longDefault.toString();
		}
		return value;
	}

	/**
	 * @return the named setting as a number; 0 when it is unset or not a number
	 */
	public int getIntSetting(String name) {
		// The value comes from getStringSetting, so an org value, a string default or a long
		// default may be parsed here.
		String value = getStringSetting(name);
		if (value == null) {
			return 0;
		}
		try {
			// Trimming lets " 15 " parse as 15. Text such as "15h" or "1.5", or a number outside
			// the int range, throws NumberFormatException and so yields 0, just like an unset
			// name. A caller therefore cannot tell an explicit 0 from a missing or unreadable
			// value.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * getIntValue, getNumberValue and getSetting return getIntSetting unchanged, including 0 for
	 * an unset or unparsable value.
	 */
	public int getIntValue(String name) {
		return getIntSetting(name);
	}

	public int getNumberValue(String name) {
		return getIntSetting(name);
	}

	public int getSetting(String name) {
		return getIntSetting(name);
	}

	/**
	 * @return the estimated size in bytes of a PAdES signature (setting signature_pdfestsigbytelen)
	 */
	public int getEstimatedPadesSignatureSize() {
		// An unset or non-numeric value gives 0 here.
		return getIntSetting("signature_pdfestsigbytelen");
	}

	/**
	 * @return true when the named setting is "true" or "1" (case and blanks ignored)
	 */
	public boolean getBooleanSetting(String name) {
		// A name that is null in every source reads as false.
		String value = getStringSetting(name);
		if (value == null) {
			return false;
		}
		value = value.trim();
		// Only "true" in any case or exactly "1" after trimming counts; "yes", "on", "2" and "0"
		// all give false.
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	/**
	 * getBooleanValue, getBoolean, getBooleanParam, isFlagSet, isSettingEnabled, getFlag and
	 * isOverrideAllowed all return getBooleanSetting unchanged.
	 */
	public boolean getBooleanValue(String name) {
		return getBooleanSetting(name);
	}

	public boolean getBoolean(String name) {
		return getBooleanSetting(name);
	}

	public boolean getBooleanParam(String name) {
		return getBooleanSetting(name);
	}

	/**
	 * isEnabled(String) overloads isEnabled(int), which tests the allowed-action mask instead, so
	 * the argument type decides which of the two runs.
	 */
	public boolean isEnabled(String name) {
		return getBooleanSetting(name);
	}

	public boolean isFlagSet(String name) {
		return getBooleanSetting(name);
	}

	/**
	 * @return whether the named override setting lets a caller replace the configured value
	 */
	public boolean isOverrideAllowed(String name) {
		return getBooleanSetting(name);
	}

	/**
	 * @return the named settings as a map, the defaults first and the settings of the org over them
	 */
	public Map<String, Object> getSettingsMap() {
		// The map starts as a copy of the string defaults in their map's iteration order, and
		// every org entry is then laid over it. A key found in both takes the org value but keeps
		// its default position in the LinkedHashMap. Long defaults are not added here, so a name
		// known only as a long default is missing from this map even though getStringSetting finds
		// it.
		Map<String, Object> map = new LinkedHashMap<>(WorkflowSettingsDefaults.getStringDefaults());
		if (properties != null) {
			map.putAll(properties);
		}
		return map;
	}

	/**
	 * @return the settings of the remote signature accounts of the org (keys and values as read by
	 *         {@link #getSettingsMap()})
	 */
	public Map<String, Object> getAccountSettings() {
		// Each call builds a fresh ordered map with eight switches as Boolean followed by four
		// counts as Integer.
		Map<String, Object> map = new LinkedHashMap<>();
		for (String key : new String[] {"allow_rem_sig_account_internaluser", "allow_rem_sig_account_externaluser",
				"signme_shadowaccounts_internaluser", "signme_shadowaccounts_externaluser",
				"store_remotesigprov_account_externaluser", "store_remotesigprov_accountdata_in_profile",
				"allow_user_changes_by_external_for_account_registration", "allow_user_changes_by_internal_for_account_registration"}) {
			// Each switch goes through getBooleanSetting, so an unset switch appears as FALSE
			// rather than as a missing key.
			map.put(key, Boolean.valueOf(getBooleanSetting(key)));
		}
		for (String key : new String[] {"delete_remotesigprov_account_internaluser_inactive", "delete_remotesigprov_account_externaluser_inactive",
				"remotesigprov_account_ident_expiration_warning", "remotesigprov_account_ident_expiration_warning_max_count"}) {
			// Each count goes through getIntSetting, so an unset or non-numeric count appears as
			// 0.
			map.put(key, Integer.valueOf(getIntSetting(key)));
		}
		return map;
	}

	/**
	 * Each shortcut from here to saveAccountExternal reads one named setting with the
	 * getBooleanSetting rules. getAccountSettings reads the same names, so the two always agree
	 * for one instance.
	 */
	public boolean useShadowAccountForInternal() {
		return getBooleanSetting("signme_shadowaccounts_internaluser");
	}

	public boolean useShadowAccountForExternal() {
		return getBooleanSetting("signme_shadowaccounts_externaluser");
	}

	public boolean allowUserAccountForInternal() {
		return getBooleanSetting("allow_rem_sig_account_internaluser");
	}

	public boolean allowUserAccountForExternal() {
		return getBooleanSetting("allow_rem_sig_account_externaluser");
	}

	public boolean allowRegistrationDataChangesForInternal() {
		return getBooleanSetting("allow_user_changes_by_internal_for_account_registration");
	}

	public boolean allowRegistrationDataChangesForExternal() {
		return getBooleanSetting("allow_user_changes_by_external_for_account_registration");
	}

	public boolean saveDataInProfile() {
		return getBooleanSetting("store_remotesigprov_accountdata_in_profile");
	}

	public boolean saveAccountExternal() {
		return getBooleanSetting("store_remotesigprov_account_externaluser");
	}

	/** Mobile phone numbers only wins over landline numbers only; else all numbers are shown. */
	public boolean showMobilePhoneNrFields() {
		return isSignMeMobilePhoneNrOnly();
	}

	public boolean showLandlineNrFields() {
		// With both flags TRUE only the mobile fields show, with only the landline flag TRUE only
		// the landline fields show, and with neither flag set all fields show. Exactly one of the
		// three methods returns true for any pair of values, null counting as false.
		return !isSignMeMobilePhoneNrOnly() && isSignMeLandlineNrOnly();
	}

	public boolean showAllPhoneNrFields() {
		return !isSignMeMobilePhoneNrOnly() && !isSignMeLandlineNrOnly();
	}

	/** The identification button is offered where accounts are kept for that kind of user. */
	public boolean showIdentButtonForInternal() {
		return allowUserAccountForInternal();
	}

	public boolean showIdentButtonForExternal() {
		return allowUserAccountForExternal();
	}

	/**
	 * The method reads null as false, unlike getAllowSignerDelegation, which returns the raw
	 * Boolean.
	 */
	public boolean allowsSignerDelegation() {
		return Boolean.TRUE.equals(allowSignerDelegation);
	}

	/** Delegation without approval: the signer delegates automatically. */
	public boolean allowsDirectDelegation() {
		return Boolean.TRUE.equals(signerAutoDelegate);
	}

	/** Whether the workflow signers may sign (signing is switched on for the org). */
	public boolean hasSigningRight() {
		// Either switch being TRUE is enough, and nulls in both give false.
		return Boolean.TRUE.equals(signDocuments) || Boolean.TRUE.equals(signatureEnabled);
	}

	private static boolean maskSet(String mask, int actionTypeId) {
		// Each test short-circuits the next: a null mask or a negative id stops before length() or
		// charAt() is called, and the upper bound keeps charAt inside the string, so no id can
		// throw. With mask "0110", for example, ids 1 and 2 give true, ids 0 and 3 give false, and
		// id 7 gives false.
		return mask != null && actionTypeId >= 0 && actionTypeId < mask.length() && mask.charAt(actionTypeId) == '1';
	}

	/**
	 * @return whether the mask of allowed action types holds the type
	 */
	public boolean isActionAllowed(int actionTypeId) {
		// The mask is read through getAllowedActions rather than the field, so an override of that
		// getter changes the answer.
		return maskSet(getAllowedActions(), actionTypeId);
	}

	/**
	 * @return whether the mask of visible action types holds the type
	 */
	public boolean isActionVisible(int actionTypeId) {
		return maskSet(getVisibleActions(), actionTypeId);
	}

	/**
	 * isActionAllowedForTemplate, isActionEnabled, isActionTypeEnabled and isEnabled(int) all
	 * return isActionAllowed unchanged, and none of them consults visibleActions.
	 */
	public boolean isActionAllowedForTemplate(int actionTypeId) {
		return isActionAllowed(actionTypeId);
	}

	public boolean isActionEnabled(int actionTypeId) {
		return isActionAllowed(actionTypeId);
	}

	public boolean isActionTypeEnabled(int actionTypeId) {
		return isActionAllowed(actionTypeId);
	}

	public boolean isEnabled(int actionTypeId) {
		return isActionAllowed(actionTypeId);
	}

	public boolean isSignatureTypeAllowed(Integer actionTypeId) {
		// A null type is refused before unboxing, so a missing type reads as not allowed instead
		// of throwing NullPointerException.
		return actionTypeId != null && isActionAllowed(actionTypeId.intValue());
	}

	/** An action for internal users needs only to be allowed. */
	public boolean isActionEnabledForInternal(Integer actionTypeId) {
		return isSignatureTypeAllowed(actionTypeId);
	}

	/** An action for external users needs to be allowed and external users to be enabled. */
	public boolean isActionEnabledForExternal(Integer actionTypeId) {
		// Only an explicit FALSE in externalEnabled blocks the action and null lets it pass. With
		// allowedActions "01", id 1 and externalEnabled null, for example, this returns true while
		// isExternalEnabled() returns false.
		return isSignatureTypeAllowed(actionTypeId) && !Boolean.FALSE.equals(externalEnabled);
	}

	/** Same as {@link #getCreateTsp()}. */
	public Boolean isCreateTsp() {
		// The method returns the raw Boolean, so unlike the other is* readers it can return null.
		return createTsp;
	}

	/** Same as {@link #getBooleanSetting(String)}. */
	public boolean isSettingEnabled(String name) {
		return getBooleanSetting(name);
	}

	/** Same as {@link #getBooleanSetting(String)}. */
	public boolean getFlag(String name) {
		return getBooleanSetting(name);
	}

	/** Same as {@link #getSealProtocols()}. */
	public Boolean getSealProtocol() {
		return sealProtocols;
	}

	/** True when a soft sign unit is configured, so that signers sign with it. */
	public Boolean isSoftSignRequired() {
		// The result is always TRUE or FALSE, never null, and depends only on whether
		// softSignUnitId is set.
		return Boolean.valueOf(softSignUnitId != null);
	}

	/** True when signing is enabled. */
	public boolean isSignEnabled() {
		// Only signatureEnabled counts here, while hasSigningRight also accepts signDocuments.
		return Boolean.TRUE.equals(signatureEnabled);
	}

	/** True when documents are sealed. */
	public boolean isSealEnabled() {
		return Boolean.TRUE.equals(sealDocuments);
	}

	/**
	 * These three switches are returned raw, so a caller can receive null from them.
	 */
	public Boolean getShowProcessDetails() {
		return showProcessDetails;
	}

	public void setShowProcessDetails(Boolean showProcessDetails) {
		this.showProcessDetails = showProcessDetails;
	}

	public Boolean getShowSignedDocuments() {
		return showSignedDocuments;
	}

	public void setShowSignedDocuments(Boolean showSignedDocuments) {
		this.showSignedDocuments = showSignedDocuments;
	}

	public Boolean getShowDocumentHistory() {
		return showDocumentHistory;
	}

	public void setShowDocumentHistory(Boolean showDocumentHistory) {
		this.showDocumentHistory = showDocumentHistory;
	}

	/**
	 * The defaults that WorkflowConfDao2.createDefaultConf sets under call names that no other source explains,
	 * kept under call name and argument type (e.g. "a:Boolean"); not a column.
	 */
	private final Map<String, Object> callDefaults = new HashMap<>();

	/**
	 * Each one- or two-letter setter stores its argument in callDefaults under its own name joined
	 * to the argument type, so the Boolean and Integer overloads of one name fill separate keys. A
	 * repeated call overwrites the earlier value, and a null value is kept as an entry. Of all
	 * these keys, only "a:Long" is read back, by e2.
	 */
	public void a(Boolean value) { callDefaults.put("a:Boolean", value); }
	public void b(Boolean value) { callDefaults.put("b:Boolean", value); }
	public void c(Boolean value) { callDefaults.put("c:Boolean", value); }
	public void d(Boolean value) { callDefaults.put("d:Boolean", value); }
	public void e(Boolean value) { callDefaults.put("e:Boolean", value); }
	public void f(Boolean value) { callDefaults.put("f:Boolean", value); }
	public void g(Boolean value) { callDefaults.put("g:Boolean", value); }
	public void h(Boolean value) { callDefaults.put("h:Boolean", value); }
	public void i(Boolean value) { callDefaults.put("i:Boolean", value); }
	public void j(Boolean value) { callDefaults.put("j:Boolean", value); }
	public void k(Boolean value) { callDefaults.put("k:Boolean", value); }
	public void l(Boolean value) { callDefaults.put("l:Boolean", value); }
	public void bt(Boolean value) { callDefaults.put("bt:Boolean", value); }
	public void m(Boolean value) { callDefaults.put("m:Boolean", value); }
	public void n(Boolean value) { callDefaults.put("n:Boolean", value); }
	public void w(Boolean value) { callDefaults.put("w:Boolean", value); }
	public void x(Boolean value) { callDefaults.put("x:Boolean", value); }
	public void o(Boolean value) { callDefaults.put("o:Boolean", value); }
	public void p(Boolean value) { callDefaults.put("p:Boolean", value); }
	public void u(Boolean value) { callDefaults.put("u:Boolean", value); }
	public void v(Boolean value) { callDefaults.put("v:Boolean", value); }
	public void y(Boolean value) { callDefaults.put("y:Boolean", value); }
	public void z(Boolean value) { callDefaults.put("z:Boolean", value); }
	public void ab(Boolean value) { callDefaults.put("ab:Boolean", value); }
	public void ac(Boolean value) { callDefaults.put("ac:Boolean", value); }
	public void ad(Boolean value) { callDefaults.put("ad:Boolean", value); }
	public void ae(Boolean value) { callDefaults.put("ae:Boolean", value); }
	public void af(Boolean value) { callDefaults.put("af:Boolean", value); }
	public void ah(Boolean value) { callDefaults.put("ah:Boolean", value); }
	public void ai(Boolean value) { callDefaults.put("ai:Boolean", value); }
	public void aj(Boolean value) { callDefaults.put("aj:Boolean", value); }
	public void ak(Boolean value) { callDefaults.put("ak:Boolean", value); }
	public void al(Boolean value) { callDefaults.put("al:Boolean", value); }
	public void am(Boolean value) { callDefaults.put("am:Boolean", value); }
	public void an(Boolean value) { callDefaults.put("an:Boolean", value); }
	public void ao(Boolean value) { callDefaults.put("ao:Boolean", value); }
	public void ap(Boolean value) { callDefaults.put("ap:Boolean", value); }
	public void aq(Boolean value) { callDefaults.put("aq:Boolean", value); }
	public void bl(Boolean value) { callDefaults.put("bl:Boolean", value); }
	public void bm(Boolean value) { callDefaults.put("bm:Boolean", value); }
	public void bn(Boolean value) { callDefaults.put("bn:Boolean", value); }
	public void ar(Boolean value) { callDefaults.put("ar:Boolean", value); }
	public void aw(Boolean value) { callDefaults.put("aw:Boolean", value); }
	public void ax(Boolean value) { callDefaults.put("ax:Boolean", value); }
	public void ay(Boolean value) { callDefaults.put("ay:Boolean", value); }
	public void az(Boolean value) { callDefaults.put("az:Boolean", value); }
	/**
	 * This writes "h:Integer" and leaves the value stored by h(Boolean) under "h:Boolean"
	 * untouched. Which overload runs depends on the static type of the argument.
	 */
	public void h(Integer value) { callDefaults.put("h:Integer", value); }
	public void g(Integer value) { callDefaults.put("g:Integer", value); }
	public void i(Integer value) { callDefaults.put("i:Integer", value); }
	public void j(Integer value) { callDefaults.put("j:Integer", value); }
	public void as(Boolean value) { callDefaults.put("as:Boolean", value); }
	public void at(Boolean value) { callDefaults.put("at:Boolean", value); }
	public void au(Boolean value) { callDefaults.put("au:Boolean", value); }
	public void av(Boolean value) { callDefaults.put("av:Boolean", value); }
	public void a_(Boolean value) { callDefaults.put("a_:Boolean", value); }
	public void a0(Boolean value) { callDefaults.put("a0:Boolean", value); }
	public void a1(Boolean value) { callDefaults.put("a1:Boolean", value); }
	public void k(Integer value) { callDefaults.put("k:Integer", value); }
	public void l(Integer value) { callDefaults.put("l:Integer", value); }
	public void m(Integer value) { callDefaults.put("m:Integer", value); }
	public void a2(Boolean value) { callDefaults.put("a2:Boolean", value); }
	public void a3(Boolean value) { callDefaults.put("a3:Boolean", value); }
	public void a4(Boolean value) { callDefaults.put("a4:Boolean", value); }
	public void n(Integer value) { callDefaults.put("n:Integer", value); }
	public void o(Integer value) { callDefaults.put("o:Integer", value); }
	public void p(Integer value) { callDefaults.put("p:Integer", value); }
	public void a5(Boolean value) { callDefaults.put("a5:Boolean", value); }
	public void a6(Boolean value) { callDefaults.put("a6:Boolean", value); }
	public void a7(Boolean value) { callDefaults.put("a7:Boolean", value); }
	public void a8(Boolean value) { callDefaults.put("a8:Boolean", value); }
	public void a9(Boolean value) { callDefaults.put("a9:Boolean", value); }
	public void ba(Boolean value) { callDefaults.put("ba:Boolean", value); }
	public void bb(Boolean value) { callDefaults.put("bb:Boolean", value); }
	public void bc(Boolean value) { callDefaults.put("bc:Boolean", value); }
	public void bd(Boolean value) { callDefaults.put("bd:Boolean", value); }
	public void be(Boolean value) { callDefaults.put("be:Boolean", value); }
	public void bf(Boolean value) { callDefaults.put("bf:Boolean", value); }
	public void bg(Boolean value) { callDefaults.put("bg:Boolean", value); }
	public void bh(Boolean value) { callDefaults.put("bh:Boolean", value); }
	public void bi(Boolean value) { callDefaults.put("bi:Boolean", value); }
	public void b_(Boolean value) { callDefaults.put("b_:Boolean", value); }
	public void b0(Boolean value) { callDefaults.put("b0:Boolean", value); }
	public void b1(Boolean value) { callDefaults.put("b1:Boolean", value); }
	public void bj(Boolean value) { callDefaults.put("bj:Boolean", value); }
	public void bo(Boolean value) { callDefaults.put("bo:Boolean", value); }
	public void q(Boolean value) { callDefaults.put("q:Boolean", value); }
	public void r(Boolean value) { callDefaults.put("r:Boolean", value); }
	public void s(Boolean value) { callDefaults.put("s:Boolean", value); }
	public void t(Boolean value) { callDefaults.put("t:Boolean", value); }
	public void bk(Boolean value) { callDefaults.put("bk:Boolean", value); }
	public void s(Integer value) { callDefaults.put("s:Integer", value); }
	public void t(Integer value) { callDefaults.put("t:Integer", value); }
	public void u(Integer value) { callDefaults.put("u:Integer", value); }
	public void v(Integer value) { callDefaults.put("v:Integer", value); }
	public void bp(Boolean value) { callDefaults.put("bp:Boolean", value); }
	public void bq(Boolean value) { callDefaults.put("bq:Boolean", value); }
	public void b2(Boolean value) { callDefaults.put("b2:Boolean", value); }
	public void f(Integer value) { callDefaults.put("f:Integer", value); }
	public void e(Integer value) { callDefaults.put("e:Integer", value); }
	public void d(Integer value) { callDefaults.put("d:Integer", value); }
	public void bz(Boolean value) { callDefaults.put("bz:Boolean", value); }
	public void bx(Boolean value) { callDefaults.put("bx:Boolean", value); }
	public void by(Boolean value) { callDefaults.put("by:Boolean", value); }
	public void b3(Boolean value) { callDefaults.put("b3:Boolean", value); }
	public void b4(Boolean value) { callDefaults.put("b4:Boolean", value); }
	public void b5(Boolean value) { callDefaults.put("b5:Boolean", value); }
	public void ag(Boolean value) { callDefaults.put("ag:Boolean", value); }
	public void b6(Boolean value) { callDefaults.put("b6:Boolean", value); }
	public void b7(Boolean value) { callDefaults.put("b7:Boolean", value); }
	/**
	 * This is the only Long entry; e2 returns it, and the cast in e2 holds because only this
	 * method writes that key. e2 returns null both before any call and after a(null).
	 */
	public void a(Long value) { callDefaults.put("a:Long", value); }
	// The value createDefaultConf passes back to a(Long).
	public Long e2() { return (Long) callDefaults.get("a:Long"); }

	/** Whether external users are kept anonymized (setting anonymize_externaluser); passed when an external signer is registered. */
	public boolean getSendSignerPin() {
		// This method and isAnonymizationEnabled read the same setting, so they always return the
		// same value.
		return getBooleanSetting("anonymize_externaluser");
	}

	/** Whether external users are kept anonymized (setting anonymize_externaluser). */
	public boolean isAnonymizationEnabled() {
		return getBooleanSetting("anonymize_externaluser");
	}

	/** Same as {@link #getInformExternOnUpdate()}. */
	public Boolean getNotifyExternalSigner() {
		// The method returns the raw column, so null passes through where
		// isInformExternalAboutEdit would return false.
		return getInformExternOnUpdate();
	}

	/** Signed document approval for SecSigner signatures (setting secsigner_signeddocs_must_be_approved). */
	public boolean isSecondSignerRequired() {
		return getBooleanSetting("secsigner_signeddocs_must_be_approved");
	}

	/** Same as {@link #isQualifiedRemoteSealEnabled()}. */
	public boolean isRemoteEnabled() {
		return isQualifiedRemoteSealEnabled();
	}

	/** True when a seal certificate is configured. */
	public boolean isQualifiedEnabled() {
		// Any non-null sealId makes this true, and no seal setting is consulted.
		return sealId != null;
	}

	/** Same as {@link #isSignerRoleWorkflowManager()}. */
	public Boolean getFeatureFlag() {
		// The method boxes the is* result, so a null column gives FALSE rather than null.
		return Boolean.valueOf(isSignerRoleWorkflowManager());
	}

	/** Whether signature items carry the device information of external signers; not stored. */
	private Boolean useDeviceInfo;

	/** Whether filled form values are verified when a signable step is signed; not stored. */
	private Boolean verifyFormFields;

	/** Whether validation data (LTV) is embedded into uploaded signatures; not stored. */
	private boolean embedLtv;

	/**
	 * useDeviceInfo, verifyFormFields and embedLtv are not in attributeNames. They start as null,
	 * null and false and live only on this instance.
	 */
	public Boolean getUseDeviceInfo() {
		return useDeviceInfo;
	}

	public void setUseDeviceInfo(Boolean useDeviceInfo) {
		this.useDeviceInfo = useDeviceInfo;
	}

	public Boolean getVerifyFormFields() {
		return verifyFormFields;
	}

	public void setVerifyFormFields(Boolean verifyFormFields) {
		this.verifyFormFields = verifyFormFields;
	}

	public boolean isEmbedLtv() {
		return embedLtv;
	}

	/**
	 * embedLtv is a primitive, so it is false until set and can never be null.
	 */
	public void setEmbedLtv(boolean embedLtv) {
		this.embedLtv = embedLtv;
	}

	/** A switch stored as a setting value: "true" (any case) or "1". */
	private static boolean isSetTrue(String value) {
		// trim runs before both tests, so " TRUE " and " 1 " count as set, while null returns
		// false before trim is reached.
		return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
	}
}
