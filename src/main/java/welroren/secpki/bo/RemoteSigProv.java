/*
 * Configuration of one remote signature provider of an organization. It holds endpoint URLs,
 * credentials for several access schemes (API key and secret, client id and secret, basic auth,
 * partner account, client key store), flags for the signature kinds offered, and ids or an object
 * for linked sign units. Fields are set independently through setters, nothing keeps them
 * consistent with each other, and validate only bounds text lengths. Many getters are alias names
 * reading the same field as another getter, so one setter can change several views. The is*,
 * supports* and belongsToDifferentOrg methods turn nullable flags and links into plain booleans,
 * with null read as false.
 */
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
	/**
	 * Nullable flag. supportsAdvancedSignature treats an unset value the same as false.
	 */
	private Boolean advancedSigAllowed;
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
	private Boolean deleted;
	private Boolean digSealSigAllowed;
	private Boolean eidasSwitch;
	/**
	 * Read by getEnabled, getActive and isEnabled, written by setEnabled and setActive. The null
	 * state shows in the two get methods but reads as false in isEnabled.
	 */
	private Boolean enabled;
	private String environment;
	private String httpBasicAuthPwd;
	private String httpBasicAuthUser;
	private Long identityVerificationType;
	private String loginName;
	private String mabClientId;
	private String mabClientSecret;
	private String mabRedirectUri;
	private String mabWellKnownUrl;
	private Long orgId;
	private String partnerAccount;
	private String partnerAccountPwd;
	private String partnerRole;
	private String pendingUrl;
	private String prefIdentVerType;
	/**
	 * Nullable flag. supportsQualifiedSignature reads an unset value as not allowed.
	 */
	private Boolean qualSigAllowed;
	private Long recordId;
	private Boolean sealing;
	private String serviceUrl;
	private String signMeApiUrl;
	private String signMeWebUrl;
	private String signUnit;
	private Long signUnitId;
	/**
	 * Read by getSignUrl, getAisUrl, getDsaSignUrl and getDsaUrl, and written only by setSignUrl.
	 * Those four names therefore always return the same value.
	 */
	private String signUrl;
	private Boolean signing;
	/**
	 * Linked unit object, kept apart from softSignUnitId: setting either one leaves the other
	 * unchanged. It is not in attributeNames, and belongsToDifferentOrg reads only this object.
	 */
	private SoftSignUnit softSignUnit;
	private Long softSignUnitId;
	private Boolean timestamping;
	private Long tlsAuthSignUnitId;
	private Long typeId;
	private Boolean useEuCredentials;
	private String userName;
	private Boolean validating;
	private String verifyEvidenceUrl;

	/**
	 * defAttributes returns this array itself, one for all instances. It names softSignUnitId but
	 * not softSignUnit, and ends with name, for which this class declares no field.
	 */
	private static final String[] attributeNames = {
		"accountId",
		"accountSecret",
		"advancedSigAllowed",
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
		"deleted",
		"digSealSigAllowed",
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
		"mabWellKnownUrl",
		"orgId",
		"partnerAccount",
		"partnerAccountPwd",
		"partnerRole",
		"pendingUrl",
		"prefIdentVerType",
		"qualSigAllowed",
		"recordId",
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

	/**
	 * Only string lengths are checked here. apiKey and most URL fields may hold 4000 characters,
	 * but mabRedirectUri and all other text are held to 255. Boolean and Long fields, and the
	 * presence of any value, are not checked. The fields are read directly, so alias setters such
	 * as setHttpBasicAuthPassword are checked under the original name.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("accountId", accountId, 255);
		checkMaxLength("accountSecret", accountSecret, 255);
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
		checkMaxLength("environment", environment, 255);
		checkMaxLength("httpBasicAuthPwd", httpBasicAuthPwd, 255);
		checkMaxLength("httpBasicAuthUser", httpBasicAuthUser, 255);
		checkMaxLength("loginName", loginName, 255);
		checkMaxLength("mabClientId", mabClientId, 255);
		checkMaxLength("mabClientSecret", mabClientSecret, 255);
		checkMaxLength("mabRedirectUri", mabRedirectUri, 255);
		checkMaxLength("mabWellKnownUrl", mabWellKnownUrl, 4000);
		checkMaxLength("partnerAccount", partnerAccount, 255);
		checkMaxLength("partnerAccountPwd", partnerAccountPwd, 255);
		checkMaxLength("partnerRole", partnerRole, 255);
		checkMaxLength("pendingUrl", pendingUrl, 4000);
		checkMaxLength("prefIdentVerType", prefIdentVerType, 255);
		checkMaxLength("serviceUrl", serviceUrl, 4000);
		checkMaxLength("signMeApiUrl", signMeApiUrl, 4000);
		checkMaxLength("signMeWebUrl", signMeWebUrl, 4000);
		checkMaxLength("signUnit", signUnit, 255);
		checkMaxLength("signUrl", signUrl, 4000);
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

	/** The same value as {@link #getEnabled()}. */
	public Boolean getActive() {
		// Returns the raw nullable field, unlike isEnabled: an unset value gives null here but
		// false there.
		return enabled;
	}

	/** Sets the same value as {@link #setEnabled(Boolean)}. */
	public void setActive(Boolean active) {
		// Overwrites whatever setEnabled stored, and the reverse, so the last call wins.
		this.enabled = active;
	}

	public Boolean getAdvancedSigAllowed() {
		return advancedSigAllowed;
	}

	public void setAdvancedSigAllowed(Boolean advancedSigAllowed) {
		this.advancedSigAllowed = advancedSigAllowed;
	}

	/** The same value as {@link #getSignUrl()}. */
	public String getAisUrl() {
		return signUrl;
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

	/** The same value as {@link #getCloudSigcAccountId()}. */
	public String getCscAccountSubject() {
		return cloudSigcAccountId;
	}

	/** The same value as {@link #getCloudSigCBaseUrl()}. */
	public String getCscBaseUrl() {
		return cloudSigCBaseUrl;
	}

	/** The same value as {@link #getMabClientId()}. */
	public String getCscClientId() {
		// The getCsc* methods have no setters of their own. Client id, secret and redirect come
		// from the mab* fields, and base URL and account subject from the cloudSig* fields, so
		// they change only through those setters.
		return mabClientId;
	}

	/** The same value as {@link #getMabClientSecret()}. */
	public String getCscClientSecret() {
		return mabClientSecret;
	}

	/** The same value as {@link #getMabRedirectUri()}. */
	public String getCscRedirectUrl() {
		return mabRedirectUri;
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

	/** The same value as {@link #getSignUrl()}. */
	public String getDsaSignUrl() {
		return signUrl;
	}

	/** The same value as {@link #getSignUrl()}. */
	public String getDsaUrl() {
		return signUrl;
	}

	public Boolean getEidasSwitch() {
		return eidasSwitch;
	}

	public void setEidasSwitch(Boolean eidasSwitch) {
		this.eidasSwitch = eidasSwitch;
	}

	public boolean isEnabled() {
		// Boolean.TRUE.equals handles null: only TRUE gives true, while FALSE and null both give
		// false. Unboxing the field directly would throw on null.
		return Boolean.TRUE.equals(enabled);
	}

	/** The stored value, null where none is set (the value of the column, as a pattern reads it). */
	public Boolean getEnabled() {
		return enabled;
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

	/** The same value as {@link #getMabWellKnownUrl()}. */
	public String getMabUrl() {
		// No setter exists under this name, so setMabWellKnownUrl is the only way to change this
		// value.
		return mabWellKnownUrl;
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

	/** The same value as {@link #getTypeId()}. */
	public Long getProviderType() {
		// No separate provider type is stored, so this changes only through setTypeId.
		return typeId;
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

	/** The same value as {@link #getMabRedirectUri()}. */
	public String getRedirectUrl() {
		// Same field as getCscRedirectUrl, so the two always agree.
		return mabRedirectUri;
	}

	public boolean isSealing() {
		// Follows the same null-to-false rule as isEnabled, and supportsSealing relies on it.
		return Boolean.TRUE.equals(sealing);
	}

	/** The stored value, null where none is set (the value of the column, as a pattern reads it). */
	public Boolean getSealing() {
		return sealing;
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
		// An unset signing flag gives false, which supportsSimpleSignature passes on.
		return Boolean.TRUE.equals(signing);
	}

	/** The stored value, null where none is set (the value of the column, as a pattern reads it). */
	public Boolean getSigning() {
		return signing;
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
		// Null and FALSE both give false.
		return Boolean.TRUE.equals(timestamping);
	}

	/** The stored value, null where none is set (the value of the column, as a pattern reads it). */
	public Boolean getTimestamping() {
		return timestamping;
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

	/** The same value as {@link #getSignMeApiUrl()}. */
	public String getUrlOrPath() {
		// Reads signMeApiUrl, so setSignMeApiUrl changes this result; there is no setter of its
		// own.
		return signMeApiUrl;
	}

	public boolean isUseEuCredentials() {
		// Null and FALSE both give false, while getUseEuCredentials keeps the null.
		return Boolean.TRUE.equals(useEuCredentials);
	}

	/** The stored value, null where none is set (the value of the column, as a pattern reads it). */
	public Boolean getUseEuCredentials() {
		return useEuCredentials;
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
		// Null and FALSE both give false.
		return Boolean.TRUE.equals(validating);
	}

	/** The stored value, null where none is set (the value of the column, as a pattern reads it). */
	public Boolean getValidating() {
		return validating;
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
		// Returns httpBasicAuthPwd, so it always matches getHttpBasicAuthPwd.
		return httpBasicAuthPwd;
	}

	public void setHttpBasicAuthPassword(String httpBasicAuthPassword) {
		// Shares httpBasicAuthPwd with setHttpBasicAuthPwd, so the last call wins. validate checks
		// the value under the name httpBasicAuthPwd.
		this.httpBasicAuthPwd = httpBasicAuthPassword;
	}

	/**
	 * The same attribute as partnerAccountPwd.
	 */
	public String getPartnerAccountPassword() {
		// Returns partnerAccountPwd, so it always matches getPartnerAccountPwd.
		return partnerAccountPwd;
	}

	public void setPartnerAccountPassword(String partnerAccountPassword) {
		// Shares partnerAccountPwd with setPartnerAccountPwd, so the last call wins. validate
		// checks it under the name partnerAccountPwd.
		this.partnerAccountPwd = partnerAccountPassword;
	}

	public boolean supportsQualifiedSignature() {
		// Reads through the getter, and null counts as not allowed: with qualSigAllowed unset, the
		// result is false.
		return Boolean.TRUE.equals(getQualSigAllowed());
	}

	public boolean supportsAdvancedSignature() {
		// Only Boolean.TRUE gives true, so an unset advancedSigAllowed gives false.
		return Boolean.TRUE.equals(getAdvancedSigAllowed());
	}

	public boolean supportsSealing() {
		// Delegates to isSealing, so it follows the sealing field and not digSealSigAllowed.
		return isSealing();
	}

	public boolean supportsSimpleSignature() {
		// Follows the signing field through isSigning. advancedSigAllowed and qualSigAllowed play
		// no part.
		return isSigning();
	}

	/**
	 * @return whether the sign unit the provider uses is one of another organization
	 */
	public boolean belongsToDifferentOrg() {
		// Reads the object through getSoftSignUnit, so a provider with only softSignUnitId set
		// gets false.
		SoftSignUnit unit = getSoftSignUnit();
		// Any null (the unit, its orgId or this orgId) gives false. Otherwise Long.equals compares
		// values: unit org 7 and provider org 9 give true, 9 and 9 give false. Comparing with !=
		// would test object identity, not the numbers.
		return unit != null && unit.getOrgId() != null && getOrgId() != null && !unit.getOrgId().equals(getOrgId());
	}
}
