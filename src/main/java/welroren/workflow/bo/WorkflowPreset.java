/*
 * A stored workflow preset of an organisation: an action type, a menu entry and many Boolean
 * switches that turn screens and options on or off. Most members beyond the column accessors are
 * aliases, namely getTabX for getShowTabX, setFlagA to setFlagZ for the switch setters, and
 * descriptive setters that forward to those flags, so several names write one field. validate
 * enforces the required columns and the length limits, and toString resolves the action type name
 * through WorkflowActionTypeDao.
 */
package welroren.workflow.bo;

import seltato.WorkflowActionTypeDao;
import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class WorkflowPreset extends Entity {
	private static final long serialVersionUID = 20240722001L;

	private Long orgId;

	private Boolean active;
	/**
	 * The numeric action type; getSignatureTypeId returns the same value, and toString turns it
	 * into a name.
	 */
	private Long actionTypeId;

	private String infoText;
	private String localizedName;
	private String menuItemName;
	private Long menuItemIndex;
	private Boolean showMenuItem;
	/**
	 * Also written by setDefaultPreset(boolean) and setFlagC.
	 */
	private Boolean serverDefault;
	/**
	 * Also written by setPersonalSignature(boolean) and setFlagD, and read back by
	 * getPersonalSignature.
	 */
	private Boolean directSignature;
	@Deprecated
	private Boolean deprecatedFlag;
	private Boolean allowTypeSelect;
	private Boolean allowName;
	private Boolean showTabAdvanced;
	private Boolean showTabAuth;
	private Boolean showTabRestriction;
	private Boolean showTabSignerEmail;
	private Boolean showTabSigPage;
	private Boolean showTabFormRequest;
	private Boolean showTabUpload;
	private Boolean showTabProfile;
	private Boolean showMntOrderSigner;
	private Boolean showPosEditSigner;
	private Boolean showName;
	private Boolean showEmailTemplates;
	private Boolean showSealSettings;
	private Boolean showInformSettings;
	private Boolean showManager;
	private Boolean showNote;
	private Boolean showActTermination;
	private Boolean showTabProcuration;
	private Boolean showBulkSignOnly;
	private Boolean allowBulkSign;
	/**
	 * A Boolean despite the Id suffix; setStatus writes it too.
	 */
	private Boolean allowedActTypeId;
	private Boolean editable;
	private Boolean deletable;

	/**
	 * The column names. ShortName and CreatedBy have no field in this class and are read through
	 * the inherited getShortName and getCreatedBy, which validate calls.
	 */
	private static final String[] attributeNames = new String[] {
		"OrgId",
		"AllowedActTypeId",
		"DateCreated",
		"DateChanged",
		"CreatedBy",
		"ModifiedBy",
		"Active",
		"ActionTypeId",
		"ShortName",
		"localizedName",
		"InfoText",
		"MenuItemName",
		"MenuItemIndex",
		"ShowMenuItem",
		"ServerDefault",
		"DirectSignature",
		"AllowTypeSelect",
		"AllowName",
		"ShowTabAdvanced",
		"ShowTabAuth",
		"ShowTabRestriction",
		"ShowTabSignerEmail",
		"ShowTabSigPage",
		"ShowTabFormRequest",
		"ShowTabUpload",
		"ShowTabProfile",
		"ShowMntOrderSigner",
		"ShowPosEditSigner",
		"ShowName",
		"ShowEmailTemplates",
		"showSealSettings",
		"showInformSettings",
		"ShowManager",
		"ShowNote",
		"ShowActTermination",
		"showTabProcuration",
		"showBulkSignOnly",
		"allowBulkSign",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Returns true, unlike the link and settings entities; getPresetId and setPresetId read and
	 * write the same id through getId and setId.
	 */
	@Override
	public boolean usesIdSequence() {
		return true;
	}

	/**
	 * Checks run in this order, and the first failure is thrown: OrgId and CreatedBy must be set,
	 * ShortName must be set and at most 255 characters, and InfoText and MenuItemName may be null
	 * but at most 255 characters.
	 */
	@Override
	public void validate() throws LookupException {
		if (getOrgId() == null) {
			throw new LookupException(this, "OrgId", BoErrorType.REQUIRED);
		}
		if (getCreatedBy() == null) {
			throw new LookupException(this, "CreatedBy", BoErrorType.REQUIRED);
		}
		// Null is checked first, so a missing ShortName reports REQUIRED without reaching the
		// length check; a ShortName of 300 characters reports TOO_LONG.
		String shortName = getShortName();
		if (shortName == null) {
			throw new LookupException(this, "ShortName", BoErrorType.REQUIRED);
		}
		else if (shortName.length() > 255) {
			throw new LookupException(this, "ShortName", BoErrorType.TOO_LONG);
		}
		String infoText = getInfoText();
		// setDescription writes this field, so a description is limited to 255 characters too.
		if (infoText != null && infoText.length() > 255) {
			throw new LookupException(this, "InfoText", BoErrorType.TOO_LONG);
		}
		String menuItemName = getMenuItemName();
		if (menuItemName != null && menuItemName.length() > 255) {
			throw new LookupException(this, "MenuItemName", BoErrorType.TOO_LONG);
		}
	}

	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getActionTypeId() {
		return actionTypeId;
	}
	public void setActionTypeId(Long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}

	public String getInfoText() {
		return infoText;
	}
	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	public String getLocalizedName() {
		return localizedName;
	}
	public void setLocalizedName(String localizedName) {
		this.localizedName = localizedName;
	}

	public String getMenuItemName() {
		return menuItemName;
	}
	public void setMenuItemName(String menuItemName) {
		this.menuItemName = menuItemName;
	}

	public Long getMenuItemIndex() {
		return menuItemIndex;
	}
	public void setMenuItemIndex(Long menuItemIndex) {
		this.menuItemIndex = menuItemIndex;
	}

	public Boolean getShowMenuItem() {
		return showMenuItem;
	}
	public void setShowMenuItem(Boolean showMenuItem) {
		this.showMenuItem = showMenuItem;
	}

	public Boolean getServerDefault() {
		return serverDefault;
	}
	public void setServerDefault(Boolean serverDefault) {
		this.serverDefault = serverDefault;
	}

	public Boolean getDirectSignature() {
		return directSignature;
	}
	public void setDirectSignature(Boolean directSignature) {
		this.directSignature = directSignature;
	}

	public void setDeprecatedFlag(Boolean deprecatedFlag) {
		this.deprecatedFlag = deprecatedFlag;
	}

	public Boolean getAllowTypeSelect() {
		return allowTypeSelect;
	}
	public void setAllowTypeSelect(Boolean allowTypeSelect) {
		this.allowTypeSelect = allowTypeSelect;
	}

	public Boolean getAllowName() {
		return allowName;
	}
	public void setAllowName(Boolean allowName) {
		this.allowName = allowName;
	}

	public Boolean getShowTabAdvanced() {
		return showTabAdvanced;
	}
	public void setShowTabAdvanced(Boolean showTabAdvanced) {
		this.showTabAdvanced = showTabAdvanced;
	}

	public Boolean getShowTabAuth() {
		return showTabAuth;
	}
	public void setShowTabAuth(Boolean showTabAuth) {
		this.showTabAuth = showTabAuth;
	}

	public Boolean getShowTabRestriction() {
		return showTabRestriction;
	}
	public void setShowTabRestriction(Boolean showTabRestriction) {
		this.showTabRestriction = showTabRestriction;
	}

	public Boolean getShowTabSignerEmail() {
		return showTabSignerEmail;
	}
	public void setShowTabSignerEmail(Boolean showTabSignerEmail) {
		this.showTabSignerEmail = showTabSignerEmail;
	}

	public Boolean getShowTabSigPage() {
		return showTabSigPage;
	}
	public void setShowTabSigPage(Boolean showTabSigPage) {
		this.showTabSigPage = showTabSigPage;
	}

	public Boolean getShowTabFormRequest() {
		return showTabFormRequest;
	}
	public void setShowTabFormRequest(Boolean showTabFormRequest) {
		this.showTabFormRequest = showTabFormRequest;
	}

	public Boolean getShowTabUpload() {
		return showTabUpload;
	}
	public void setShowTabUpload(Boolean showTabUpload) {
		this.showTabUpload = showTabUpload;
	}

	public Boolean getShowTabProfile() {
		return showTabProfile;
	}
	public void setShowTabProfile(Boolean showTabProfile) {
		this.showTabProfile = showTabProfile;
	}

	public Boolean getShowMntOrderSigner() {
		return showMntOrderSigner;
	}
	public void setShowMntOrderSigner(Boolean showMntOrderSigner) {
		this.showMntOrderSigner = showMntOrderSigner;
	}

	public Boolean getShowPosEditSigner() {
		return showPosEditSigner;
	}
	public void setShowPosEditSigner(Boolean showPosEditSigner) {
		this.showPosEditSigner = showPosEditSigner;
	}

	public Boolean getShowName() {
		return showName;
	}
	public void setShowName(Boolean showName) {
		this.showName = showName;
	}

	public Boolean getShowEmailTemplates() {
		return showEmailTemplates;
	}
	public void setShowEmailTemplates(Boolean showEmailTemplates) {
		this.showEmailTemplates = showEmailTemplates;
	}

	public Boolean getShowSealSettings() {
		return showSealSettings;
	}
	public void setShowSealSettings(Boolean showSealSettings) {
		this.showSealSettings = showSealSettings;
	}

	public Boolean getShowInformSettings() {
		return showInformSettings;
	}
	public void setShowInformSettings(Boolean showInformSettings) {
		this.showInformSettings = showInformSettings;
	}

	public Boolean getShowManager() {
		return showManager;
	}
	public void setShowManager(Boolean showManager) {
		this.showManager = showManager;
	}

	public Boolean getShowNote() {
		return showNote;
	}
	public void setShowNote(Boolean showNote) {
		this.showNote = showNote;
	}

	public Boolean getShowActTermination() {
		return showActTermination;
	}
	public void setShowActTermination(Boolean showActTermination) {
		this.showActTermination = showActTermination;
	}

	public Boolean getShowTabProcuration() {
		return showTabProcuration;
	}
	public void setShowTabProcuration(Boolean showTabProcuration) {
		this.showTabProcuration = showTabProcuration;
	}

	public Boolean getShowBulkSignOnly() {
		return showBulkSignOnly;
	}
	public void setShowBulkSignOnly(Boolean showBulkSignOnly) {
		this.showBulkSignOnly = showBulkSignOnly;
	}

	public Boolean getAllowBulkSign() {
		return allowBulkSign;
	}
	public void setAllowBulkSign(Boolean allowBulkSign) {
		this.allowBulkSign = allowBulkSign;
	}

	/**
	 * The preset name (ShortName), for the built-in presets the simple name of the class that
	 * configures it, such as "AdhocSignatureWorkflowPreset".
	 */
	public String getPresetName() {
		// Reads the inherited ShortName, so getName, getPresetName and the ShortName column are
		// one value.
		return getShortName();
	}
	public void setPresetName(String presetName) {
		setShortName(presetName);
	}

	public Long getPresetId() {
		// Returns the inherited id, the same value that getId returns.
		return getId();
	}
	public void setPresetId(Long presetId) {
		setId(presetId);
	}

	/**
	 * Whether the preset may be used to start workflows (column AllowedActTypeId).
	 */
	public Boolean getAllowedActTypeId() {
		return allowedActTypeId;
	}
	public void setAllowedActTypeId(Boolean allowedActTypeId) {
		this.allowedActTypeId = allowedActTypeId;
	}

	/**
	 * An alias of getActionTypeId.
	 */
	public Long getSignatureTypeId() {
		return actionTypeId;
	}

	/**
	 * A personal signature preset signs directly, without a workflow (directSignature).
	 */
	public Boolean getPersonalSignature() {
		// An alias of getDirectSignature.
		return directSignature;
	}
	/**
	 * Takes a primitive boolean, so unlike setDirectSignature it can never store null.
	 */
	public void setPersonalSignature(boolean personalSignature) {
		this.directSignature = Boolean.valueOf(personalSignature);
	}

	/**
	 * Marks the preset as the server default (serverDefault).
	 */
	public void setDefaultPreset(boolean defaultPreset) {
		// Takes a primitive boolean, so unlike setServerDefault it always stores TRUE or FALSE,
		// never null.
		this.serverDefault = Boolean.valueOf(defaultPreset);
	}

	// The tab switches under their short names (getTabX for getShowTabX).
	public Boolean getTabAdvanced() { return getShowTabAdvanced(); }
	public void setTabAdvanced(Boolean value) { setShowTabAdvanced(value); }
	public Boolean getTabAuth() { return getShowTabAuth(); }
	public void setTabAuth(Boolean value) { setShowTabAuth(value); }
	public Boolean getTabFormRequest() { return getShowTabFormRequest(); }
	public void setTabFormRequest(Boolean value) { setShowTabFormRequest(value); }
	public Boolean getTabProcuration() { return getShowTabProcuration(); }
	public void setTabProcuration(Boolean value) { setShowTabProcuration(value); }
	public Boolean getTabProfile() { return getShowTabProfile(); }
	public void setTabProfile(Boolean value) { setShowTabProfile(value); }
	public Boolean getTabRestriction() { return getShowTabRestriction(); }
	public void setTabRestriction(Boolean value) { setShowTabRestriction(value); }
	public Boolean getTabSigPage() { return getShowTabSigPage(); }
	public void setTabSigPage(Boolean value) { setShowTabSigPage(value); }
	public Boolean getTabSignerEmail() { return getShowTabSignerEmail(); }
	public void setTabSignerEmail(Boolean value) { setShowTabSignerEmail(value); }
	public Boolean getTabUpload() { return getShowTabUpload(); }
	public void setTabUpload(Boolean value) { setShowTabUpload(value); }

	/**
	 * A bulk signature preset (showBulkSignOnly) has no action type of its own: it uses the bulk
	 * signature action.
	 */
	public boolean isDefaultAction() {
		// Only Boolean.TRUE counts: both null and FALSE give false, so a preset whose
		// showBulkSignOnly is unset is treated as not bulk-only.
		return Boolean.TRUE.equals(getShowBulkSignOnly());
	}

	public void setBulkSignOnly(Boolean value) {
		setShowBulkSignOnly(value);
	}

	/**
	 * The status switch of the preset: whether it may be used (column AllowedActTypeId).
	 */
	public void setStatus(Boolean status) {
		// Writes the same field as setAllowedActTypeId.
		setAllowedActTypeId(status);
	}

	// The flag setters A to Z set the Boolean columns in the order of attributeNames: Active,
	// ShowMenuItem, ServerDefault, DirectSignature, AllowTypeSelect, AllowName, the tab and
	// show switches, showBulkSignOnly and allowBulkSign.
	public void setFlagA(Boolean value) { setActive(value); }
	/**
	 * Each flag setter forwards without checks, so a flag setter and the named setter it calls
	 * overwrite each other.
	 */
	public void setFlagB(Boolean value) { setShowMenuItem(value); }
	public void setFlagC(Boolean value) { setServerDefault(value); }
	public void setFlagD(Boolean value) { setDirectSignature(value); }
	public void setFlagE(Boolean value) { setAllowTypeSelect(value); }
	public void setFlagF(Boolean value) { setAllowName(value); }
	public void setFlagG(Boolean value) { setShowTabAdvanced(value); }
	public void setFlagH(Boolean value) { setShowTabAuth(value); }
	public void setFlagI(Boolean value) { setShowTabRestriction(value); }
	public void setFlagJ(Boolean value) { setShowTabSignerEmail(value); }
	public void setFlagK(Boolean value) { setShowTabSigPage(value); }
	public void setFlagL(Boolean value) { setShowTabFormRequest(value); }
	public void setFlagM(Boolean value) { setShowTabUpload(value); }
	public void setFlagN(Boolean value) { setShowTabProfile(value); }
	public void setFlagO(Boolean value) { setShowMntOrderSigner(value); }
	public void setFlagP(Boolean value) { setShowPosEditSigner(value); }
	public void setFlagQ(Boolean value) { setShowName(value); }
	public void setFlagR(Boolean value) { setShowEmailTemplates(value); }
	public void setFlagS(Boolean value) { setShowSealSettings(value); }
	public void setFlagT(Boolean value) { setShowInformSettings(value); }
	public void setFlagU(Boolean value) { setShowManager(value); }
	public void setFlagV(Boolean value) { setShowNote(value); }
	public void setFlagW(Boolean value) { setShowActTermination(value); }
	public void setFlagX(Boolean value) { setShowTabProcuration(value); }
	public void setFlagY(Boolean value) { setShowBulkSignOnly(value); }
	public void setFlagZ(Boolean value) { setAllowBulkSign(value); }

	// The names under which the built-in presets (DefaultWorkflowPreset) set the columns: the
	// preset name is the ShortName, the description the InfoText, the type code the key of the
	// localized name and the sort order the menu item index.
	@Override
	public String getName() { return getShortName(); }
	/**
	 * getName and setName replace the inherited versions, so for a preset the name is the
	 * ShortName column.
	 */
	@Override
	public void setName(String name) { setShortName(name); }
	@Override
	public String getDescription() { return getInfoText(); }
	/**
	 * Writes InfoText, so validate caps a description at 255 characters.
	 */
	@Override
	public void setDescription(String description) { setInfoText(description); }
	/**
	 * setTypeCode fills localizedName and setSortOrder fills menuItemIndex; neither has a getter
	 * of its own, so read the values back with getLocalizedName and getMenuItemIndex.
	 */
	public void setTypeCode(String typeCode) { setLocalizedName(typeCode); }
	public void setSortOrder(Long sortOrder) { setMenuItemIndex(sortOrder); }

	/**
	 * Whether users may edit or delete the preset. Not stored: the built-in presets are neither.
	 */
	public Boolean getEditable() { return editable; }
	public void setEditable(Boolean editable) { this.editable = editable; }
	public Boolean getDeletable() { return deletable; }
	public void setDeletable(Boolean deletable) { this.deletable = deletable; }

	// The switches under the names DefaultWorkflowPreset.buildPreset resets them by, in the order
	// AdhocSignatureWorkflowPreset switches them on (flags G N H I J K L M X, F O P Q R S T U V W Z).
	public void setMultipleDocuments(Boolean value) { setFlagG(value); }
	public void setMultipleSigners(Boolean value) { setFlagN(value); }
	public void setSequentialSigning(Boolean value) { setFlagH(value); }
	public void setCommentRequired(Boolean value) { setFlagI(value); }
	public void setRejectAllowed(Boolean value) { setFlagJ(value); }
	public void setDelegationAllowed(Boolean value) { setFlagK(value); }
	public void setReminderEnabled(Boolean value) { setFlagL(value); }
	public void setNotifyOwner(Boolean value) { setFlagM(value); }
	public void setNotifySigners(Boolean value) { setFlagX(value); }
	/**
	 * setArchiveDocuments reaches AllowName through setFlagF, and the setters from
	 * setDownloadAllowed to setAccessCodeRequired reach ShowMntOrderSigner through ShowNote, one
	 * each, through flags O to V.
	 */
	public void setArchiveDocuments(Boolean value) { setFlagF(value); }
	public void setDownloadAllowed(Boolean value) { setFlagO(value); }
	public void setPrintAllowed(Boolean value) { setFlagP(value); }
	public void setAttachmentsAllowed(Boolean value) { setFlagQ(value); }
	public void setFormFieldsAllowed(Boolean value) { setFlagR(value); }
	public void setAnnotationsAllowed(Boolean value) { setFlagS(value); }
	public void setVisibleSignature(Boolean value) { setFlagT(value); }
	public void setExpiryEnabled(Boolean value) { setFlagU(value); }
	public void setAccessCodeRequired(Boolean value) { setFlagV(value); }
	/** Flag W, which applyActionType and BulkSignatureWorkflowPreset clear together for comparison presets. */
	public void setHidden(Boolean value) { setFlagW(value); }
	/**
	 * Ends in allowBulkSign through setFlagZ.
	 */
	public void setAuditTrail(Boolean value) { setFlagZ(value); }

	/**
	 * Uses two branches so that a null actionTypeId prints "action: null" instead of being passed
	 * to WorkflowActionTypeDao.getTypeName, which gets the id narrowed with intValue. Example:
	 * ShortName "Test" with serverDefault true and directSignature unset prints "Test (default:
	 * true, action: null, directsignature: null)".
	 */
	@Override
	public String toString() {
		if (actionTypeId == null) {
			return (getShortName() +
				" (default: " + serverDefault +
				", action: null, directsignature: " + directSignature + ")");
		}
		else {
			return (getShortName() +
				" (default: " + serverDefault +
				", action: " + WorkflowActionTypeDao.getTypeName(actionTypeId.intValue()) +
				", directsignature: " + directSignature + ")");
		}
	}

}
