package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The settings of the remote signature history of an organization: what is logged, how long it is kept
 * and how it is exported.
 */
public class RemSigHstryConf extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Boolean browserIpAddrLogged;
	private Boolean browserUserAgentLogged;
	private String dateFormat;
	private Long delHistoryAfter;
	private Integer deleteAfterDays;
	private String department;
	private Boolean departmentLogged;
	private Boolean documentNameLogged;
	private Boolean emailAddressLogged;
	private Boolean enabled;
	private String exportDateFormat;
	private Long exportLanguageId;
	private String exportOrder;
	private String exportedFields;
	private String extraFields;
	private String firstName;
	private Boolean firstNameLogged;
	private String fltRemSigActTypeId;
	private Boolean historyEnabled;
	private Boolean identificationTypeLogged;
	private Boolean includeDepartment;
	private Boolean includeEmailAddress;
	private Boolean includeFirstName;
	private Boolean includeLastName;
	private Boolean includeOrgId;
	private String ipAddress;
	private Boolean lastNameLogged;
	private Boolean logBrowserIpAddr;
	private Boolean logBrowserUserAgent;
	private Boolean logDocumentName;
	private Boolean logMobilePhoneNr;
	private Boolean logSignatureType;
	private Boolean logUserDepartment;
	private Boolean logUserEmailAddr;
	private Boolean logUserFirstName;
	private Boolean logUserLastName;
	private Boolean logUsername;
	private String mail;
	private Boolean mobilePhoneNrVisible;
	private Long orgId;
	private Integer retentionDays;
	private Boolean shortNameLogged;
	private Long smsCount;
	private Boolean storeDepartment;
	private Boolean storeEmailAddress;
	private Boolean storeFirstName;
	private Boolean storeLastName;
	private Boolean storeUserName;
	private String surname;
	private String uiDateFormat;
	private Boolean userAgent;
	private Long userId;
	private Boolean userNameLogged;
	private Boolean username;

	private static final String[] attributeNames = {
		"browserIpAddrLogged",
		"browserUserAgentLogged",
		"dateFormat",
		"delHistoryAfter",
		"deleteAfterDays",
		"department",
		"departmentLogged",
		"documentNameLogged",
		"emailAddressLogged",
		"enabled",
		"exportDateFormat",
		"exportLanguageId",
		"exportOrder",
		"exportedFields",
		"extraFields",
		"firstName",
		"firstNameLogged",
		"fltRemSigActTypeId",
		"historyEnabled",
		"identificationTypeLogged",
		"includeDepartment",
		"includeEmailAddress",
		"includeFirstName",
		"includeLastName",
		"includeOrgId",
		"ipAddress",
		"lastNameLogged",
		"logBrowserIpAddr",
		"logBrowserUserAgent",
		"logDocumentName",
		"logMobilePhoneNr",
		"logSignatureType",
		"logUserDepartment",
		"logUserEmailAddr",
		"logUserFirstName",
		"logUserLastName",
		"logUsername",
		"mail",
		"mobilePhoneNrVisible",
		"orgId",
		"retentionDays",
		"shortNameLogged",
		"smsCount",
		"storeDepartment",
		"storeEmailAddress",
		"storeFirstName",
		"storeLastName",
		"storeUserName",
		"surname",
		"uiDateFormat",
		"userAgent",
		"userId",
		"userNameLogged",
		"username",
		"dateChanged"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("dateFormat", dateFormat, 255);
		checkMaxLength("department", department, 255);
		checkMaxLength("exportDateFormat", exportDateFormat, 255);
		checkMaxLength("exportOrder", exportOrder, 255);
		checkMaxLength("exportedFields", exportedFields, 255);
		checkMaxLength("extraFields", extraFields, 255);
		checkMaxLength("firstName", firstName, 255);
		checkMaxLength("fltRemSigActTypeId", fltRemSigActTypeId, 255);
		checkMaxLength("ipAddress", ipAddress, 255);
		checkMaxLength("mail", mail, 255);
		checkMaxLength("surname", surname, 255);
		checkMaxLength("uiDateFormat", uiDateFormat, 255);
	}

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

	public Long getDelHistoryAfter() {
		return delHistoryAfter;
	}

	public void setDelHistoryAfter(Long delHistoryAfter) {
		this.delHistoryAfter = delHistoryAfter;
	}

	public Integer getDeleteAfterDays() {
		return deleteAfterDays;
	}

	public void setDeleteAfterDays(Integer deleteAfterDays) {
		this.deleteAfterDays = deleteAfterDays;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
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

	public boolean isEnabled() {
		return Boolean.TRUE.equals(enabled);
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getExportDateFormat() {
		return exportDateFormat;
	}

	public void setExportDateFormat(String exportDateFormat) {
		this.exportDateFormat = exportDateFormat;
	}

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

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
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

	public boolean isHistoryEnabled() {
		return Boolean.TRUE.equals(historyEnabled);
	}

	public void setHistoryEnabled(Boolean historyEnabled) {
		this.historyEnabled = historyEnabled;
	}

	public Boolean getIdentificationTypeLogged() {
		return identificationTypeLogged;
	}

	public void setIdentificationTypeLogged(Boolean identificationTypeLogged) {
		this.identificationTypeLogged = identificationTypeLogged;
	}

	public boolean isIncludeDepartment() {
		return Boolean.TRUE.equals(includeDepartment);
	}

	public void setIncludeDepartment(Boolean includeDepartment) {
		this.includeDepartment = includeDepartment;
	}

	public boolean isIncludeEmailAddress() {
		return Boolean.TRUE.equals(includeEmailAddress);
	}

	public void setIncludeEmailAddress(Boolean includeEmailAddress) {
		this.includeEmailAddress = includeEmailAddress;
	}

	public boolean isIncludeFirstName() {
		return Boolean.TRUE.equals(includeFirstName);
	}

	public void setIncludeFirstName(Boolean includeFirstName) {
		this.includeFirstName = includeFirstName;
	}

	public boolean isIncludeLastName() {
		return Boolean.TRUE.equals(includeLastName);
	}

	public void setIncludeLastName(Boolean includeLastName) {
		this.includeLastName = includeLastName;
	}

	public boolean isIncludeOrgId() {
		return Boolean.TRUE.equals(includeOrgId);
	}

	public void setIncludeOrgId(Boolean includeOrgId) {
		this.includeOrgId = includeOrgId;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean isLastNameLogged() {
		return Boolean.TRUE.equals(lastNameLogged);
	}

	public void setLastNameLogged(Boolean lastNameLogged) {
		this.lastNameLogged = lastNameLogged;
	}

	public Boolean getLogBrowserIpAddr() {
		return logBrowserIpAddr;
	}

	public void setLogBrowserIpAddr(Boolean logBrowserIpAddr) {
		this.logBrowserIpAddr = logBrowserIpAddr;
	}

	public Boolean getLogBrowserUserAgent() {
		return logBrowserUserAgent;
	}

	public void setLogBrowserUserAgent(Boolean logBrowserUserAgent) {
		this.logBrowserUserAgent = logBrowserUserAgent;
	}

	public Boolean getLogDocumentName() {
		return logDocumentName;
	}

	public void setLogDocumentName(Boolean logDocumentName) {
		this.logDocumentName = logDocumentName;
	}

	public Boolean getLogMobilePhoneNr() {
		return logMobilePhoneNr;
	}

	public void setLogMobilePhoneNr(Boolean logMobilePhoneNr) {
		this.logMobilePhoneNr = logMobilePhoneNr;
	}

	public Boolean getLogSignatureType() {
		return logSignatureType;
	}

	public void setLogSignatureType(Boolean logSignatureType) {
		this.logSignatureType = logSignatureType;
	}

	public Boolean getLogUserDepartment() {
		return logUserDepartment;
	}

	public void setLogUserDepartment(Boolean logUserDepartment) {
		this.logUserDepartment = logUserDepartment;
	}

	public Boolean getLogUserEmailAddr() {
		return logUserEmailAddr;
	}

	public void setLogUserEmailAddr(Boolean logUserEmailAddr) {
		this.logUserEmailAddr = logUserEmailAddr;
	}

	public Boolean getLogUserFirstName() {
		return logUserFirstName;
	}

	public void setLogUserFirstName(Boolean logUserFirstName) {
		this.logUserFirstName = logUserFirstName;
	}

	public Boolean getLogUserLastName() {
		return logUserLastName;
	}

	public void setLogUserLastName(Boolean logUserLastName) {
		this.logUserLastName = logUserLastName;
	}

	public Boolean getLogUsername() {
		return logUsername;
	}

	public void setLogUsername(Boolean logUsername) {
		this.logUsername = logUsername;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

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

	public Integer getRetentionDays() {
		return retentionDays;
	}

	public void setRetentionDays(Integer retentionDays) {
		this.retentionDays = retentionDays;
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

	public boolean isStoreDepartment() {
		return Boolean.TRUE.equals(storeDepartment);
	}

	public void setStoreDepartment(Boolean storeDepartment) {
		this.storeDepartment = storeDepartment;
	}

	public boolean isStoreEmailAddress() {
		return Boolean.TRUE.equals(storeEmailAddress);
	}

	public void setStoreEmailAddress(Boolean storeEmailAddress) {
		this.storeEmailAddress = storeEmailAddress;
	}

	public boolean isStoreFirstName() {
		return Boolean.TRUE.equals(storeFirstName);
	}

	public void setStoreFirstName(Boolean storeFirstName) {
		this.storeFirstName = storeFirstName;
	}

	public boolean isStoreLastName() {
		return Boolean.TRUE.equals(storeLastName);
	}

	public void setStoreLastName(Boolean storeLastName) {
		this.storeLastName = storeLastName;
	}

	public boolean isStoreUserName() {
		return Boolean.TRUE.equals(storeUserName);
	}

	public void setStoreUserName(Boolean storeUserName) {
		this.storeUserName = storeUserName;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getUiDateFormat() {
		return uiDateFormat;
	}

	public void setUiDateFormat(String uiDateFormat) {
		this.uiDateFormat = uiDateFormat;
	}

	public Boolean getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(Boolean userAgent) {
		this.userAgent = userAgent;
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

	public Boolean getUsername() {
		return username;
	}

	public void setUsername(Boolean username) {
		this.username = username;
	}
}
