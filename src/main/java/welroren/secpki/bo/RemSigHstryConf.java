/*
 * Holds one organization's settings for the remote signature history: an on switch, one Boolean
 * per recorded user item, how many days entries are kept, and the formats, order, language and
 * field lists used for display and export. Many fields can also be reached through alias accessor
 * pairs that read and write the same field, so a value set under one name shows under all the
 * others. The accessors differ in null handling: is-style getters turn a null flag into false,
 * while get-style getters return the stored Boolean, which may be null. validate requires orgId
 * and bounds the seven text settings to 255 characters.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * Which user data goes into the remote signature, identification and SMS histories (one flag per item), how
 * long the entries are kept and how they are exported.
 */
public class RemSigHstryConf extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Every Boolean flag starts as null. Whether it then reads as false or as null depends on
	 * which accessor is used.
	 */
	private Boolean browserIpAddrLogged;
	private Boolean browserUserAgentLogged;
	private String dateFormat;
	/**
	 * A plain day count with no range check in validate, so null, zero and negative numbers are
	 * all accepted. getDelHistoryAfter and getRetentionDays read this same field.
	 */
	private Integer deleteAfterDays;
	private Boolean departmentLogged;
	private Boolean documentNameLogged;
	private Boolean emailAddressLogged;
	private String exportDateFormat;
	private Long exportLanguageId;
	private String exportOrder;
	private String exportedFields;
	private String extraFields;
	private Boolean firstNameLogged;
	/**
	 * Held as a string even though it is named like an id, and bounded to 255 characters like the
	 * other texts.
	 */
	private String fltRemSigActTypeId;
	private Boolean historyEnabled;
	private Boolean identificationTypeLogged;
	private Boolean includeOrgId;
	private Boolean lastNameLogged;
	private Boolean logSignatureType;
	private Boolean mobilePhoneNrVisible;
	private Long orgId;
	private Boolean shortNameLogged;
	/**
	 * Stored as a Long here, while RemSigHstryView keeps its SMS count as an Integer.
	 */
	private Long smsCount;
	private String uiDateFormat;
	private Long userId;
	private Boolean userNameLogged;

	/**
	 * dateChanged is listed last and has no field in this class. Alias names such as retentionDays
	 * or mail are not listed; they reach the stored fields only through their accessors.
	 */
	private static final String[] attributeNames = {
		"browserIpAddrLogged",
		"browserUserAgentLogged",
		"dateFormat",
		"deleteAfterDays",
		"departmentLogged",
		"documentNameLogged",
		"emailAddressLogged",
		"exportDateFormat",
		"exportLanguageId",
		"exportOrder",
		"exportedFields",
		"extraFields",
		"firstNameLogged",
		"fltRemSigActTypeId",
		"historyEnabled",
		"identificationTypeLogged",
		"includeOrgId",
		"lastNameLogged",
		"logSignatureType",
		"mobilePhoneNrVisible",
		"orgId",
		"shortNameLogged",
		"smsCount",
		"uiDateFormat",
		"userId",
		"userNameLogged",
		"dateChanged"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// orgId is the only required attribute, so every flag and number may stay null.
		checkRequired("orgId", getOrgId());
		// deleteAfterDays, exportLanguageId, smsCount and userId are numbers and get no check
		// here.
		checkMaxLength("dateFormat", dateFormat, 255);
		checkMaxLength("exportDateFormat", exportDateFormat, 255);
		checkMaxLength("exportOrder", exportOrder, 255);
		checkMaxLength("exportedFields", exportedFields, 255);
		checkMaxLength("extraFields", extraFields, 255);
		checkMaxLength("fltRemSigActTypeId", fltRemSigActTypeId, 255);
		checkMaxLength("uiDateFormat", uiDateFormat, 255);
	}

	/**
	 * Returns true only for Boolean.TRUE, so a null flag reads as false. getIpAddress and
	 * getLogBrowserIpAddr return that same null unchanged.
	 */
	public boolean isBrowserIpAddrLogged() {
		return Boolean.TRUE.equals(browserIpAddrLogged);
	}

	public void setBrowserIpAddrLogged(Boolean browserIpAddrLogged) {
		this.browserIpAddrLogged = browserIpAddrLogged;
	}

	public boolean isBrowserUserAgentLogged() {
		return Boolean.TRUE.equals(browserUserAgentLogged);
	}

	public void setBrowserUserAgentLogged(Boolean browserUserAgentLogged) {
		this.browserUserAgentLogged = browserUserAgentLogged;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public Integer getDeleteAfterDays() {
		return deleteAfterDays;
	}

	public void setDeleteAfterDays(Integer deleteAfterDays) {
		this.deleteAfterDays = deleteAfterDays;
	}

	public boolean isDepartmentLogged() {
		return Boolean.TRUE.equals(departmentLogged);
	}

	public void setDepartmentLogged(Boolean departmentLogged) {
		this.departmentLogged = departmentLogged;
	}

	public boolean isDocumentNameLogged() {
		return Boolean.TRUE.equals(documentNameLogged);
	}

	public void setDocumentNameLogged(Boolean documentNameLogged) {
		this.documentNameLogged = documentNameLogged;
	}

	public boolean isEmailAddressLogged() {
		return Boolean.TRUE.equals(emailAddressLogged);
	}

	public void setEmailAddressLogged(Boolean emailAddressLogged) {
		this.emailAddressLogged = emailAddressLogged;
	}

	public String getExportDateFormat() {
		return exportDateFormat;
	}

	public void setExportDateFormat(String exportDateFormat) {
		this.exportDateFormat = exportDateFormat;
	}

	/**
	 * exportLanguageId and userId are optional ids with no check.
	 */
	public Long getExportLanguageId() {
		return exportLanguageId;
	}

	public void setExportLanguageId(Long exportLanguageId) {
		this.exportLanguageId = exportLanguageId;
	}

	public String getExportOrder() {
		return exportOrder;
	}

	public void setExportOrder(String exportOrder) {
		this.exportOrder = exportOrder;
	}

	public String getExportedFields() {
		return exportedFields;
	}

	public void setExportedFields(String exportedFields) {
		this.exportedFields = exportedFields;
	}

	public String getExtraFields() {
		return extraFields;
	}

	public void setExtraFields(String extraFields) {
		this.extraFields = extraFields;
	}

	public boolean isFirstNameLogged() {
		return Boolean.TRUE.equals(firstNameLogged);
	}

	public void setFirstNameLogged(Boolean firstNameLogged) {
		this.firstNameLogged = firstNameLogged;
	}

	public String getFltRemSigActTypeId() {
		return fltRemSigActTypeId;
	}

	public void setFltRemSigActTypeId(String fltRemSigActTypeId) {
		this.fltRemSigActTypeId = fltRemSigActTypeId;
	}

	/**
	 * Same field as isEnabled, so a change through either setter shows in both readers.
	 */
	public boolean isHistoryEnabled() {
		return Boolean.TRUE.equals(historyEnabled);
	}

	public void setHistoryEnabled(Boolean historyEnabled) {
		this.historyEnabled = historyEnabled;
	}

	/**
	 * One of three flags that have only get-style getters, so callers must handle null;
	 * logSignatureType and mobilePhoneNrVisible are the other two.
	 */
	public Boolean getIdentificationTypeLogged() {
		return identificationTypeLogged;
	}

	public void setIdentificationTypeLogged(Boolean identificationTypeLogged) {
		this.identificationTypeLogged = identificationTypeLogged;
	}

	/**
	 * includeOrgId has no alias, and a null value reads as false.
	 */
	public boolean isIncludeOrgId() {
		return Boolean.TRUE.equals(includeOrgId);
	}

	public void setIncludeOrgId(Boolean includeOrgId) {
		this.includeOrgId = includeOrgId;
	}

	public boolean isLastNameLogged() {
		return Boolean.TRUE.equals(lastNameLogged);
	}

	public void setLastNameLogged(Boolean lastNameLogged) {
		this.lastNameLogged = lastNameLogged;
	}

	public Boolean getLogSignatureType() {
		return logSignatureType;
	}

	public void setLogSignatureType(Boolean logSignatureType) {
		this.logSignatureType = logSignatureType;
	}

	/**
	 * This getter and getLogMobilePhoneNr both return the raw value, so no accessor maps a null
	 * here to false.
	 */
	public Boolean getMobilePhoneNrVisible() {
		return mobilePhoneNrVisible;
	}

	public void setMobilePhoneNrVisible(Boolean mobilePhoneNrVisible) {
		this.mobilePhoneNrVisible = mobilePhoneNrVisible;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public boolean isShortNameLogged() {
		return Boolean.TRUE.equals(shortNameLogged);
	}

	public void setShortNameLogged(Boolean shortNameLogged) {
		this.shortNameLogged = shortNameLogged;
	}

	public Long getSmsCount() {
		return smsCount;
	}

	public void setSmsCount(Long smsCount) {
		this.smsCount = smsCount;
	}

	/**
	 * uiDateFormat, dateFormat and exportDateFormat are three separate text fields; setting one
	 * leaves the other two unchanged.
	 */
	public String getUiDateFormat() {
		return uiDateFormat;
	}

	public void setUiDateFormat(String uiDateFormat) {
		this.uiDateFormat = uiDateFormat;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public boolean isUserNameLogged() {
		return Boolean.TRUE.equals(userNameLogged);
	}

	public void setUserNameLogged(Boolean userNameLogged) {
		this.userNameLogged = userNameLogged;
	}

	/**
	 * The same attribute as deleteAfterDays.
	 */
	public Integer getDelHistoryAfter() {
		return deleteAfterDays;
	}

	/**
	 * Writing through this setter or through setRetentionDays replaces the value that
	 * getDeleteAfterDays returns, and the reverse also holds.
	 */
	public void setDelHistoryAfter(Integer delHistoryAfter) {
		this.deleteAfterDays = delHistoryAfter;
	}

	/**
	 * The same attribute as departmentLogged.
	 */
	public Boolean getDepartment() {
		return departmentLogged;
	}

	/**
	 * Besides its own setter, departmentLogged is written by four alias setters. A null set
	 * through any of them makes getDepartment and getLogUserDepartment return null, while
	 * isDepartmentLogged, isIncludeDepartment and isStoreDepartment return false.
	 */
	public void setDepartment(Boolean department) {
		this.departmentLogged = department;
	}

	/**
	 * The same attribute as historyEnabled.
	 */
	public boolean isEnabled() {
		// Reads the same as isHistoryEnabled and also treats null as false.
		return Boolean.TRUE.equals(historyEnabled);
	}

	public void setEnabled(Boolean enabled) {
		this.historyEnabled = enabled;
	}

	/**
	 * The same attribute as firstNameLogged.
	 */
	public Boolean getFirstName() {
		return firstNameLogged;
	}

	/**
	 * Example: after setFirstName(null), isIncludeFirstName() gives false, while getFirstName()
	 * and getLogUserFirstName() both give null.
	 */
	public void setFirstName(Boolean firstName) {
		this.firstNameLogged = firstName;
	}

	/**
	 * The same attribute as departmentLogged.
	 */
	public boolean isIncludeDepartment() {
		return Boolean.TRUE.equals(departmentLogged);
	}

	public void setIncludeDepartment(Boolean includeDepartment) {
		this.departmentLogged = includeDepartment;
	}

	/**
	 * The same attribute as emailAddressLogged.
	 */
	public boolean isIncludeEmailAddress() {
		return Boolean.TRUE.equals(emailAddressLogged);
	}

	/**
	 * getMail, getLogUserEmailAddr, isIncludeEmailAddress and isStoreEmailAddress all share this
	 * field with isEmailAddressLogged. Only the two get-style readers can return null.
	 */
	public void setIncludeEmailAddress(Boolean includeEmailAddress) {
		this.emailAddressLogged = includeEmailAddress;
	}

	/**
	 * The same attribute as firstNameLogged.
	 */
	public boolean isIncludeFirstName() {
		return Boolean.TRUE.equals(firstNameLogged);
	}

	public void setIncludeFirstName(Boolean includeFirstName) {
		this.firstNameLogged = includeFirstName;
	}

	/**
	 * The same attribute as lastNameLogged.
	 */
	public boolean isIncludeLastName() {
		return Boolean.TRUE.equals(lastNameLogged);
	}

	public void setIncludeLastName(Boolean includeLastName) {
		this.lastNameLogged = includeLastName;
	}

	/**
	 * The same attribute as browserIpAddrLogged.
	 */
	public Boolean getIpAddress() {
		return browserIpAddrLogged;
	}

	/**
	 * Sets browserIpAddrLogged, the flag that isBrowserIpAddrLogged and getLogBrowserIpAddr read.
	 */
	public void setIpAddress(Boolean ipAddress) {
		this.browserIpAddrLogged = ipAddress;
	}

	/**
	 * The same attribute as browserIpAddrLogged.
	 */
	public Boolean getLogBrowserIpAddr() {
		return browserIpAddrLogged;
	}

	public void setLogBrowserIpAddr(Boolean logBrowserIpAddr) {
		this.browserIpAddrLogged = logBrowserIpAddr;
	}

	/**
	 * The same attribute as browserUserAgentLogged.
	 */
	public Boolean getLogBrowserUserAgent() {
		return browserUserAgentLogged;
	}

	/**
	 * A change made here is what isBrowserUserAgentLogged and getUserAgent report next.
	 */
	public void setLogBrowserUserAgent(Boolean logBrowserUserAgent) {
		this.browserUserAgentLogged = logBrowserUserAgent;
	}

	/**
	 * The same attribute as documentNameLogged.
	 */
	public Boolean getLogDocumentName() {
		return documentNameLogged;
	}

	/**
	 * documentNameLogged has only this one alias besides its own pair.
	 */
	public void setLogDocumentName(Boolean logDocumentName) {
		this.documentNameLogged = logDocumentName;
	}

	/**
	 * The same attribute as mobilePhoneNrVisible.
	 */
	public Boolean getLogMobilePhoneNr() {
		return mobilePhoneNrVisible;
	}

	/**
	 * Writes the same field as setMobilePhoneNrVisible, so the two setters overwrite each other.
	 */
	public void setLogMobilePhoneNr(Boolean logMobilePhoneNr) {
		this.mobilePhoneNrVisible = logMobilePhoneNr;
	}

	/**
	 * The same attribute as departmentLogged.
	 */
	public Boolean getLogUserDepartment() {
		return departmentLogged;
	}

	public void setLogUserDepartment(Boolean logUserDepartment) {
		this.departmentLogged = logUserDepartment;
	}

	/**
	 * The same attribute as emailAddressLogged.
	 */
	public Boolean getLogUserEmailAddr() {
		return emailAddressLogged;
	}

	public void setLogUserEmailAddr(Boolean logUserEmailAddr) {
		this.emailAddressLogged = logUserEmailAddr;
	}

	/**
	 * The same attribute as firstNameLogged.
	 */
	public Boolean getLogUserFirstName() {
		return firstNameLogged;
	}

	public void setLogUserFirstName(Boolean logUserFirstName) {
		this.firstNameLogged = logUserFirstName;
	}

	/**
	 * The same attribute as lastNameLogged.
	 */
	public Boolean getLogUserLastName() {
		return lastNameLogged;
	}

	public void setLogUserLastName(Boolean logUserLastName) {
		this.lastNameLogged = logUserLastName;
	}

	/**
	 * The same attribute as userNameLogged.
	 */
	public Boolean getLogUsername() {
		return userNameLogged;
	}

	/**
	 * userNameLogged is shared by getLogUsername, getUsername and isStoreUserName. Only the
	 * is-style readers map null to false.
	 */
	public void setLogUsername(Boolean logUsername) {
		this.userNameLogged = logUsername;
	}

	/**
	 * The same attribute as emailAddressLogged.
	 */
	public Boolean getMail() {
		return emailAddressLogged;
	}

	public void setMail(Boolean mail) {
		this.emailAddressLogged = mail;
	}

	/**
	 * The same attribute as deleteAfterDays.
	 */
	public Integer getRetentionDays() {
		return deleteAfterDays;
	}

	/**
	 * Accepts any Integer, including null. After a null, getDeleteAfterDays and getDelHistoryAfter
	 * both return null.
	 */
	public void setRetentionDays(Integer retentionDays) {
		this.deleteAfterDays = retentionDays;
	}

	/**
	 * The same attribute as departmentLogged.
	 */
	public boolean isStoreDepartment() {
		return Boolean.TRUE.equals(departmentLogged);
	}

	public void setStoreDepartment(Boolean storeDepartment) {
		this.departmentLogged = storeDepartment;
	}

	/**
	 * The same attribute as emailAddressLogged.
	 */
	public boolean isStoreEmailAddress() {
		return Boolean.TRUE.equals(emailAddressLogged);
	}

	public void setStoreEmailAddress(Boolean storeEmailAddress) {
		this.emailAddressLogged = storeEmailAddress;
	}

	/**
	 * The same attribute as firstNameLogged.
	 */
	public boolean isStoreFirstName() {
		return Boolean.TRUE.equals(firstNameLogged);
	}

	public void setStoreFirstName(Boolean storeFirstName) {
		this.firstNameLogged = storeFirstName;
	}

	/**
	 * The same attribute as lastNameLogged.
	 */
	public boolean isStoreLastName() {
		return Boolean.TRUE.equals(lastNameLogged);
	}

	/**
	 * The last-name flag is also written by setLastNameLogged, setIncludeLastName,
	 * setLogUserLastName and setSurname, so the last of these calls wins.
	 */
	public void setStoreLastName(Boolean storeLastName) {
		this.lastNameLogged = storeLastName;
	}

	/**
	 * The same attribute as userNameLogged.
	 */
	public boolean isStoreUserName() {
		return Boolean.TRUE.equals(userNameLogged);
	}

	public void setStoreUserName(Boolean storeUserName) {
		this.userNameLogged = storeUserName;
	}

	/**
	 * The same attribute as lastNameLogged.
	 */
	public Boolean getSurname() {
		return lastNameLogged;
	}

	/**
	 * getSurname returns the raw flag, while isLastNameLogged gives false in its place when the
	 * flag is null.
	 */
	public void setSurname(Boolean surname) {
		this.lastNameLogged = surname;
	}

	/**
	 * The same attribute as browserUserAgentLogged.
	 */
	public Boolean getUserAgent() {
		return browserUserAgentLogged;
	}

	public void setUserAgent(Boolean userAgent) {
		this.browserUserAgentLogged = userAgent;
	}

	/**
	 * The same attribute as userNameLogged.
	 */
	public Boolean getUsername() {
		return userNameLogged;
	}

	/**
	 * The last alias pair. Each accessor from setDelHistoryAfter down reads or writes a field
	 * declared at the top, so no alias keeps state of its own.
	 */
	public void setUsername(Boolean username) {
		this.userNameLogged = username;
	}
}
