package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A remote signature provider of an organization (a remote signing or sealing service) with its
 * access data and the kinds of signature it offers.
 */
public class RemoteSigProv extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String accountId;
	private String accountSecret;
	private Boolean active;
	private Boolean advancedSigAllowed;
	private String aisUrl;
	private String apiKey;
	private String apiSecret;
	private Long apiVersion;
	private String claimedIdentity;
	private String clientId;
	private String clientKeyAlias;
	private String clientKeyStore;
	private String clientKeyStorePassword;
	private String clientSecret;
	private String cloudSigCBaseUrl;
	private String cloudSigcAccountId;
	private String cscAccountSubject;
	private String cscBaseUrl;
	private String cscClientId;
	private String cscClientSecret;
	private String cscRedirectUrl;
	private Boolean deleted;
	private Boolean digSealSigAllowed;
	private String dsaSignUrl;
	private String dsaUrl;
	private Boolean eidasSwitch;
	private Boolean enabled;
	private String environment;
	private String httpBasicAuthPwd;
	private String httpBasicAuthUser;
	private Long identityVerificationType;
	private String loginName;
	private String mabClientId;
	private String mabClientSecret;
	private String mabRedirectUri;
	private String mabUrl;
	private String mabWellKnownUrl;
	private Long orgId;
	private String partnerAccount;
	private String partnerAccountPwd;
	private String partnerRole;
	private String pendingUrl;
	private String prefIdentVerType;
	private Long providerType;
	private Boolean qualSigAllowed;
	private Long recordId;
	private String redirectUrl;
	private Boolean sealing;
	private String serviceUrl;
	private String signMeApiUrl;
	private String signMeWebUrl;
	private String signUnit;
	private Long signUnitId;
	private String signUrl;
	private Boolean signing;
	private SoftSignUnit softSignUnit;
	private Long softSignUnitId;
	private Boolean timestamping;
	private Long tlsAuthSignUnitId;
	private Long typeId;
	private String urlOrPath;
	private Boolean useEuCredentials;
	private String userName;
	private Boolean validating;
	private String verifyEvidenceUrl;

	private static final String[] attributeNames = {
		"accountId",
		"accountSecret",
		"active",
		"advancedSigAllowed",
		"aisUrl",
		"apiKey",
		"apiSecret",
		"apiVersion",
		"claimedIdentity",
		"clientId",
		"clientKeyAlias",
		"clientKeyStore",
		"clientKeyStorePassword",
		"clientSecret",
		"cloudSigCBaseUrl",
		"cloudSigcAccountId",
		"cscAccountSubject",
		"cscBaseUrl",
		"cscClientId",
		"cscClientSecret",
		"cscRedirectUrl",
		"deleted",
		"digSealSigAllowed",
		"dsaSignUrl",
		"dsaUrl",
		"eidasSwitch",
		"enabled",
		"environment",
		"httpBasicAuthPwd",
		"httpBasicAuthUser",
		"identityVerificationType",
		"loginName",
		"mabClientId",
		"mabClientSecret",
		"mabRedirectUri",
		"mabUrl",
		"mabWellKnownUrl",
		"orgId",
		"partnerAccount",
		"partnerAccountPwd",
		"partnerRole",
		"pendingUrl",
		"prefIdentVerType",
		"providerType",
		"qualSigAllowed",
		"recordId",
		"redirectUrl",
		"sealing",
		"serviceUrl",
		"signMeApiUrl",
		"signMeWebUrl",
		"signUnit",
		"signUnitId",
		"signUrl",
		"signing",
		"softSignUnitId",
		"timestamping",
		"tlsAuthSignUnitId",
		"typeId",
		"urlOrPath",
		"useEuCredentials",
		"userName",
		"validating",
		"verifyEvidenceUrl",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("accountId", accountId, 255);
		checkMaxLength("accountSecret", accountSecret, 255);
		checkMaxLength("aisUrl", aisUrl, 4000);
		checkMaxLength("apiKey", apiKey, 4000);
		checkMaxLength("apiSecret", apiSecret, 255);
		checkMaxLength("claimedIdentity", claimedIdentity, 255);
		checkMaxLength("clientId", clientId, 255);
		checkMaxLength("clientKeyAlias", clientKeyAlias, 255);
		checkMaxLength("clientKeyStore", clientKeyStore, 255);
		checkMaxLength("clientKeyStorePassword", clientKeyStorePassword, 255);
		checkMaxLength("clientSecret", clientSecret, 255);
		checkMaxLength("cloudSigCBaseUrl", cloudSigCBaseUrl, 4000);
		checkMaxLength("cloudSigcAccountId", cloudSigcAccountId, 255);
		checkMaxLength("cscAccountSubject", cscAccountSubject, 255);
		checkMaxLength("cscBaseUrl", cscBaseUrl, 4000);
		checkMaxLength("cscClientId", cscClientId, 255);
		checkMaxLength("cscClientSecret", cscClientSecret, 255);
		checkMaxLength("cscRedirectUrl", cscRedirectUrl, 4000);
		checkMaxLength("dsaSignUrl", dsaSignUrl, 4000);
		checkMaxLength("dsaUrl", dsaUrl, 4000);
		checkMaxLength("environment", environment, 255);
		checkMaxLength("httpBasicAuthPwd", httpBasicAuthPwd, 255);
		checkMaxLength("httpBasicAuthUser", httpBasicAuthUser, 255);
		checkMaxLength("loginName", loginName, 255);
		checkMaxLength("mabClientId", mabClientId, 255);
		checkMaxLength("mabClientSecret", mabClientSecret, 255);
		checkMaxLength("mabRedirectUri", mabRedirectUri, 255);
		checkMaxLength("mabUrl", mabUrl, 4000);
		checkMaxLength("mabWellKnownUrl", mabWellKnownUrl, 4000);
		checkMaxLength("partnerAccount", partnerAccount, 255);
		checkMaxLength("partnerAccountPwd", partnerAccountPwd, 255);
		checkMaxLength("partnerRole", partnerRole, 255);
		checkMaxLength("pendingUrl", pendingUrl, 4000);
		checkMaxLength("prefIdentVerType", prefIdentVerType, 255);
		checkMaxLength("redirectUrl", redirectUrl, 4000);
		checkMaxLength("serviceUrl", serviceUrl, 4000);
		checkMaxLength("signMeApiUrl", signMeApiUrl, 4000);
		checkMaxLength("signMeWebUrl", signMeWebUrl, 4000);
		checkMaxLength("signUnit", signUnit, 255);
		checkMaxLength("signUrl", signUrl, 4000);
		checkMaxLength("urlOrPath", urlOrPath, 255);
		checkMaxLength("userName", userName, 255);
		checkMaxLength("verifyEvidenceUrl", verifyEvidenceUrl, 4000);
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountSecret() {
		return accountSecret;
	}

	public void setAccountSecret(String accountSecret) {
		this.accountSecret = accountSecret;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getAdvancedSigAllowed() {
		return advancedSigAllowed;
	}

	public void setAdvancedSigAllowed(Boolean advancedSigAllowed) {
		this.advancedSigAllowed = advancedSigAllowed;
	}

	public String getAisUrl() {
		return aisUrl;
	}

	public void setAisUrl(String aisUrl) {
		this.aisUrl = aisUrl;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public void setApiSecret(String apiSecret) {
		this.apiSecret = apiSecret;
	}

	public Long getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(Long apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getClaimedIdentity() {
		return claimedIdentity;
	}

	public void setClaimedIdentity(String claimedIdentity) {
		this.claimedIdentity = claimedIdentity;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientKeyAlias() {
		return clientKeyAlias;
	}

	public void setClientKeyAlias(String clientKeyAlias) {
		this.clientKeyAlias = clientKeyAlias;
	}

	public String getClientKeyStore() {
		return clientKeyStore;
	}

	public void setClientKeyStore(String clientKeyStore) {
		this.clientKeyStore = clientKeyStore;
	}

	public String getClientKeyStorePassword() {
		return clientKeyStorePassword;
	}

	public void setClientKeyStorePassword(String clientKeyStorePassword) {
		this.clientKeyStorePassword = clientKeyStorePassword;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getCloudSigCBaseUrl() {
		return cloudSigCBaseUrl;
	}

	public void setCloudSigCBaseUrl(String cloudSigCBaseUrl) {
		this.cloudSigCBaseUrl = cloudSigCBaseUrl;
	}

	public String getCloudSigcAccountId() {
		return cloudSigcAccountId;
	}

	public void setCloudSigcAccountId(String cloudSigcAccountId) {
		this.cloudSigcAccountId = cloudSigcAccountId;
	}

	public String getCscAccountSubject() {
		return cscAccountSubject;
	}

	public void setCscAccountSubject(String cscAccountSubject) {
		this.cscAccountSubject = cscAccountSubject;
	}

	public String getCscBaseUrl() {
		return cscBaseUrl;
	}

	public void setCscBaseUrl(String cscBaseUrl) {
		this.cscBaseUrl = cscBaseUrl;
	}

	public String getCscClientId() {
		return cscClientId;
	}

	public void setCscClientId(String cscClientId) {
		this.cscClientId = cscClientId;
	}

	public String getCscClientSecret() {
		return cscClientSecret;
	}

	public void setCscClientSecret(String cscClientSecret) {
		this.cscClientSecret = cscClientSecret;
	}

	public String getCscRedirectUrl() {
		return cscRedirectUrl;
	}

	public void setCscRedirectUrl(String cscRedirectUrl) {
		this.cscRedirectUrl = cscRedirectUrl;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getDigSealSigAllowed() {
		return digSealSigAllowed;
	}

	public void setDigSealSigAllowed(Boolean digSealSigAllowed) {
		this.digSealSigAllowed = digSealSigAllowed;
	}

	public String getDsaSignUrl() {
		return dsaSignUrl;
	}

	public void setDsaSignUrl(String dsaSignUrl) {
		this.dsaSignUrl = dsaSignUrl;
	}

	public String getDsaUrl() {
		return dsaUrl;
	}

	public void setDsaUrl(String dsaUrl) {
		this.dsaUrl = dsaUrl;
	}

	public Boolean getEidasSwitch() {
		return eidasSwitch;
	}

	public void setEidasSwitch(Boolean eidasSwitch) {
		this.eidasSwitch = eidasSwitch;
	}

	public boolean isEnabled() {
		return Boolean.TRUE.equals(enabled);
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public String getHttpBasicAuthPwd() {
		return httpBasicAuthPwd;
	}

	public void setHttpBasicAuthPwd(String httpBasicAuthPwd) {
		this.httpBasicAuthPwd = httpBasicAuthPwd;
	}

	public String getHttpBasicAuthUser() {
		return httpBasicAuthUser;
	}

	public void setHttpBasicAuthUser(String httpBasicAuthUser) {
		this.httpBasicAuthUser = httpBasicAuthUser;
	}

	public Long getIdentityVerificationType() {
		return identityVerificationType;
	}

	public void setIdentityVerificationType(Long identityVerificationType) {
		this.identityVerificationType = identityVerificationType;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getMabClientId() {
		return mabClientId;
	}

	public void setMabClientId(String mabClientId) {
		this.mabClientId = mabClientId;
	}

	public String getMabClientSecret() {
		return mabClientSecret;
	}

	public void setMabClientSecret(String mabClientSecret) {
		this.mabClientSecret = mabClientSecret;
	}

	public String getMabRedirectUri() {
		return mabRedirectUri;
	}

	public void setMabRedirectUri(String mabRedirectUri) {
		this.mabRedirectUri = mabRedirectUri;
	}

	public String getMabUrl() {
		return mabUrl;
	}

	public void setMabUrl(String mabUrl) {
		this.mabUrl = mabUrl;
	}

	public String getMabWellKnownUrl() {
		return mabWellKnownUrl;
	}

	public void setMabWellKnownUrl(String mabWellKnownUrl) {
		this.mabWellKnownUrl = mabWellKnownUrl;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getPartnerAccount() {
		return partnerAccount;
	}

	public void setPartnerAccount(String partnerAccount) {
		this.partnerAccount = partnerAccount;
	}

	public String getPartnerAccountPwd() {
		return partnerAccountPwd;
	}

	public void setPartnerAccountPwd(String partnerAccountPwd) {
		this.partnerAccountPwd = partnerAccountPwd;
	}

	public String getPartnerRole() {
		return partnerRole;
	}

	public void setPartnerRole(String partnerRole) {
		this.partnerRole = partnerRole;
	}

	public String getPendingUrl() {
		return pendingUrl;
	}

	public void setPendingUrl(String pendingUrl) {
		this.pendingUrl = pendingUrl;
	}

	public String getPrefIdentVerType() {
		return prefIdentVerType;
	}

	public void setPrefIdentVerType(String prefIdentVerType) {
		this.prefIdentVerType = prefIdentVerType;
	}

	public Long getProviderType() {
		return providerType;
	}

	public void setProviderType(Long providerType) {
		this.providerType = providerType;
	}

	public Boolean getQualSigAllowed() {
		return qualSigAllowed;
	}

	public void setQualSigAllowed(Boolean qualSigAllowed) {
		this.qualSigAllowed = qualSigAllowed;
	}

	public Long getRecordId() {
		return recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public boolean isSealing() {
		return Boolean.TRUE.equals(sealing);
	}

	public void setSealing(Boolean sealing) {
		this.sealing = sealing;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getSignMeApiUrl() {
		return signMeApiUrl;
	}

	public void setSignMeApiUrl(String signMeApiUrl) {
		this.signMeApiUrl = signMeApiUrl;
	}

	public String getSignMeWebUrl() {
		return signMeWebUrl;
	}

	public void setSignMeWebUrl(String signMeWebUrl) {
		this.signMeWebUrl = signMeWebUrl;
	}

	public String getSignUnit() {
		return signUnit;
	}

	public void setSignUnit(String signUnit) {
		this.signUnit = signUnit;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	public String getSignUrl() {
		return signUrl;
	}

	public void setSignUrl(String signUrl) {
		this.signUrl = signUrl;
	}

	public boolean isSigning() {
		return Boolean.TRUE.equals(signing);
	}

	public void setSigning(Boolean signing) {
		this.signing = signing;
	}

	public SoftSignUnit getSoftSignUnit() {
		return softSignUnit;
	}

	public void setSoftSignUnit(SoftSignUnit softSignUnit) {
		this.softSignUnit = softSignUnit;
	}

	public Long getSoftSignUnitId() {
		return softSignUnitId;
	}

	public void setSoftSignUnitId(Long softSignUnitId) {
		this.softSignUnitId = softSignUnitId;
	}

	public boolean isTimestamping() {
		return Boolean.TRUE.equals(timestamping);
	}

	public void setTimestamping(Boolean timestamping) {
		this.timestamping = timestamping;
	}

	public Long getTlsAuthSignUnitId() {
		return tlsAuthSignUnitId;
	}

	public void setTlsAuthSignUnitId(Long tlsAuthSignUnitId) {
		this.tlsAuthSignUnitId = tlsAuthSignUnitId;
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}

	public String getUrlOrPath() {
		return urlOrPath;
	}

	public void setUrlOrPath(String urlOrPath) {
		this.urlOrPath = urlOrPath;
	}

	public boolean isUseEuCredentials() {
		return Boolean.TRUE.equals(useEuCredentials);
	}

	public void setUseEuCredentials(Boolean useEuCredentials) {
		this.useEuCredentials = useEuCredentials;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isValidating() {
		return Boolean.TRUE.equals(validating);
	}

	public void setValidating(Boolean validating) {
		this.validating = validating;
	}

	public String getVerifyEvidenceUrl() {
		return verifyEvidenceUrl;
	}

	public void setVerifyEvidenceUrl(String verifyEvidenceUrl) {
		this.verifyEvidenceUrl = verifyEvidenceUrl;
	}

	/**
	 * The same attribute as httpBasicAuthPwd.
	 */
	public String getHttpBasicAuthPassword() {
		return httpBasicAuthPwd;
	}

	public void setHttpBasicAuthPassword(String httpBasicAuthPassword) {
		this.httpBasicAuthPwd = httpBasicAuthPassword;
	}

	/**
	 * The same attribute as partnerAccountPwd.
	 */
	public String getPartnerAccountPassword() {
		return partnerAccountPwd;
	}

	public void setPartnerAccountPassword(String partnerAccountPassword) {
		this.partnerAccountPwd = partnerAccountPassword;
	}

	public boolean supportsQualifiedSignature() {
		return Boolean.TRUE.equals(getQualSigAllowed());
	}

	public boolean supportsAdvancedSignature() {
		return Boolean.TRUE.equals(getAdvancedSigAllowed());
	}

	public boolean supportsSealing() {
		return isSealing();
	}

	public boolean supportsSimpleSignature() {
		return isSigning();
	}

	/**
	 * @return whether the sign unit the provider uses is one of another organization
	 */
	public boolean belongsToDifferentOrg() {
		SoftSignUnit unit = getSoftSignUnit();
		return unit != null && unit.getOrgId() != null && getOrgId() != null && !unit.getOrgId().equals(getOrgId());
	}
}
