/*
 * Carries one certificate profile's settings as nullable wrapper fields, which Entity handles
 * under the names that defAttributes returns. Most subject attributes come as a Long selector
 * (…Sel) paired with a String value (…Val), next to separate subject… strings and the key,
 * validity, download and Windows CA settings. validate bounds only String lengths. Many accessor
 * pairs are aliases that read and write the same field, so a value set under one name shows under
 * all of them. The is… aliases turn null into false, and getCertProfileId and getUserOwner both
 * map to the entity id.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A certificate profile: how the subject, extensions, key and validity of the certificates issued with
 * it are made, and what may be done with the keys.
 */
public class CertProfile extends Entity {

	/**
	 * Same value as in the other entity classes here; Java serialization rejects stored instances
	 * whose version differs from this value.
	 */
	private static final long serialVersionUID = 20250801001L;

	/**
	 * Every setting is a wrapper type, so null stands for unset and readers must expect it.
	 * getProfileActive and setProfileActive read and write this same field.
	 */
	private Boolean active;
	private Boolean allowForSmartcards;
	private Boolean allowForSoftkeys;
	private Boolean allowPrivKeyDownload;
	private Boolean autoRenew;
	private Boolean basicConstraintsCa;
	/**
	 * First of the …Sel/…Val pairs. Most pairs also get …Mode/…Value aliases near the end of the
	 * class, but this one, crlDistPoint, ocspUrl and restriction have none.
	 */
	private Long commonNameSel;
	private String commonNameVal;
	private Long countryNameSel;
	private String countryNameVal;
	private Long crlDistPointSel;
	private String crlDistPointVal;
	/**
	 * Also reached as getUserIdType and setUserIdType.
	 */
	private Long crtPrfCrtUsrTypeId;
	private Long csrUploadSel;
	private String customer;
	/**
	 * Also written by setDeleteOnDownload and read as a primitive by isDeleteOnDownload.
	 */
	private Boolean delPrivKeyOnDownload;
	private String ecCurve;
	private String eccCurveOid;
	private Boolean efacCardNeeded;
	/**
	 * Also read by isRandomPasswordGeneration and written by setRandomPasswordGeneration.
	 */
	private Boolean genRandomPwd;
	private Long givenNameSel;
	private String givenNameVal;
	private Long hashAlgId;
	/**
	 * ipAddrOk and ipAddrOkA are two distinct listed flags; no code in this class relates one to
	 * the other, and the same holds for rsaKeyBitsA and wildcardDnsDomOkA.
	 */
	private Boolean ipAddrOk;
	private Boolean ipAddrOkA;
	/**
	 * Not in attributeNames. It is set only by setIsNullAttributes, which also passes the array to
	 * Entity.
	 */
	private String[] isNullAttributes;
	private Long issuerType;
	/**
	 * key and winCaCertTemplate are the only Strings that validate allows up to 4000 characters
	 * instead of 255.
	 */
	private String key;
	/**
	 * getKeyUsageBits and setKeyUsageBits alias this one Long.
	 */
	private Long keyUsage;
	private Boolean keygenApplNeeded;
	private Long localityNameSel;
	private String localityNameVal;
	private Boolean lockUserIfCertInvalid;
	private Boolean ocspNoCheck;
	private Long ocspUrlSel;
	private String ocspUrlVal;
	private Long orgId;
	private Long orgNameSel;
	private String orgNameVal;
	private Long orgUnitNameSel;
	private String orgUnitNameVal;
	private Long passwordSendModeId;
	private Long pinLetterFormat;
	private Long pinLetterTemplate;
	private Long postalCodeSel;
	private String postalCodeVal;
	private Boolean procedureNameMand;
	/**
	 * Backs profileName, getName/setName (and so the listed attribute name) and
	 * getCertProfileName/setCertProfileName, so all three names carry one value.
	 */
	private String profileName;
	private Long qualCertTypeId;
	private Long regAuthId;
	private Long regAuthPinLetterId;
	private Long restrictionSel;
	private String restrictionVal;
	private Boolean revokeAtRenewal;
	/**
	 * getKeyLength, getRsaKeyLength and their setters alias this field, giving three names for one
	 * value; rsaKeyBitsA is separate.
	 */
	private Long rsaKeyBits;
	private Long rsaKeyBitsA;
	/**
	 * A Long that validate does not bound.
	 */
	private Long sanDnsNamesMax;
	private Long sanRfc822NameSel;
	private String sanRfc822NameVal;
	private Boolean sendPrKeyDownloadLink;
	private Long serialNumberSel;
	private Long signModeId;
	private Long softkeyType;
	private Long stateOrProvinceSel;
	private String stateOrProvinceVal;
	private Long streetAddressSel;
	private String streetAddressVal;
	private Boolean subjCnMustBeSanToo;
	private Boolean subjFromUserName;
	/**
	 * The subject… Strings are fields apart from the …Val values of the selector pairs, so setting
	 * subjectCommonName leaves commonNameVal as it was, and the reverse.
	 */
	private String subjectCommonName;
	private String subjectCountry;
	private String subjectEmail;
	private String subjectGivenName;
	private String subjectLocality;
	private String subjectOrgUnit;
	private String subjectOrganization;
	private String subjectPostalCode;
	private String subjectStateOrProvince;
	private String subjectStreet;
	private String subjectSurname;
	private String subjectTitle;
	private Boolean submitterEmailMand;
	private Long surnameSel;
	private String surnameVal;
	private Long titleSel;
	private String titleVal;
	private Boolean usable;
	private Long usrPrincipalNameSel;
	private String usrPrincipalNameVal;
	/**
	 * getValidityDays and setValidityDays alias this field.
	 */
	private Long validDays;
	private Boolean validNotBeforeEdit;
	private Long validationType;
	private Boolean wildcardDnsDomOk;
	private Boolean wildcardDnsDomOkA;
	/**
	 * winCaConfigName and windowsCaConfigName are two distinct listed fields with their own
	 * accessors; nothing here keeps them equal.
	 */
	private String winCaCertTemplate;
	private String winCaConfigName;
	private String windowsCaConfigName;
	private String windowsCaName;

	/**
	 * Names follow the field order, with name (served by getName from profileName) and readOnly
	 * added at the end; isNullAttributes and keyAlgorithm have no entry.
	 */
	private static final String[] attributeNames = {
		"active",
		"allowForSmartcards",
		"allowForSoftkeys",
		"allowPrivKeyDownload",
		"autoRenew",
		"basicConstraintsCa",
		"commonNameSel",
		"commonNameVal",
		"countryNameSel",
		"countryNameVal",
		"crlDistPointSel",
		"crlDistPointVal",
		"crtPrfCrtUsrTypeId",
		"csrUploadSel",
		"customer",
		"delPrivKeyOnDownload",
		"ecCurve",
		"eccCurveOid",
		"efacCardNeeded",
		"genRandomPwd",
		"givenNameSel",
		"givenNameVal",
		"hashAlgId",
		"ipAddrOk",
		"ipAddrOkA",
		"issuerType",
		"key",
		"keyUsage",
		"keygenApplNeeded",
		"localityNameSel",
		"localityNameVal",
		"lockUserIfCertInvalid",
		"ocspNoCheck",
		"ocspUrlSel",
		"ocspUrlVal",
		"orgId",
		"orgNameSel",
		"orgNameVal",
		"orgUnitNameSel",
		"orgUnitNameVal",
		"passwordSendModeId",
		"pinLetterFormat",
		"pinLetterTemplate",
		"postalCodeSel",
		"postalCodeVal",
		"procedureNameMand",
		"profileName",
		"qualCertTypeId",
		"regAuthId",
		"regAuthPinLetterId",
		"restrictionSel",
		"restrictionVal",
		"revokeAtRenewal",
		"rsaKeyBits",
		"rsaKeyBitsA",
		"sanDnsNamesMax",
		"sanRfc822NameSel",
		"sanRfc822NameVal",
		"sendPrKeyDownloadLink",
		"serialNumberSel",
		"signModeId",
		"softkeyType",
		"stateOrProvinceSel",
		"stateOrProvinceVal",
		"streetAddressSel",
		"streetAddressVal",
		"subjCnMustBeSanToo",
		"subjFromUserName",
		"subjectCommonName",
		"subjectCountry",
		"subjectEmail",
		"subjectGivenName",
		"subjectLocality",
		"subjectOrgUnit",
		"subjectOrganization",
		"subjectPostalCode",
		"subjectStateOrProvince",
		"subjectStreet",
		"subjectSurname",
		"subjectTitle",
		"submitterEmailMand",
		"surnameSel",
		"surnameVal",
		"titleSel",
		"titleVal",
		"usable",
		"usrPrincipalNameSel",
		"usrPrincipalNameVal",
		"validDays",
		"validNotBeforeEdit",
		"validationType",
		"wildcardDnsDomOk",
		"wildcardDnsDomOkA",
		"winCaCertTemplate",
		"winCaConfigName",
		"windowsCaConfigName",
		"windowsCaName",
		"name",
		"readOnly"
	};

	@Override
	public String[] defAttributes() {
		// Returns the static array itself, not a copy, so a caller who changes an element changes
		// it for every CertProfile.
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Bounds each listed String field in declaration order. There is no checkRequired call,
		// unlike the description entities, and Boolean and Long fields get no check.
		checkMaxLength("commonNameVal", commonNameVal, 255);
		// Values set through aliases such as setCountryValue land in countryNameVal, so they are
		// bounded here too.
		checkMaxLength("countryNameVal", countryNameVal, 255);
		checkMaxLength("crlDistPointVal", crlDistPointVal, 255);
		checkMaxLength("customer", customer, 255);
		checkMaxLength("ecCurve", ecCurve, 255);
		checkMaxLength("eccCurveOid", eccCurveOid, 255);
		checkMaxLength("givenNameVal", givenNameVal, 255);
		// key gets 4000 characters instead of 255.
		checkMaxLength("key", key, 4000);
		checkMaxLength("localityNameVal", localityNameVal, 255);
		checkMaxLength("ocspUrlVal", ocspUrlVal, 255);
		checkMaxLength("orgNameVal", orgNameVal, 255);
		checkMaxLength("orgUnitNameVal", orgUnitNameVal, 255);
		checkMaxLength("postalCodeVal", postalCodeVal, 255);
		checkMaxLength("profileName", profileName, 255);
		checkMaxLength("restrictionVal", restrictionVal, 255);
		checkMaxLength("sanRfc822NameVal", sanRfc822NameVal, 255);
		checkMaxLength("stateOrProvinceVal", stateOrProvinceVal, 255);
		checkMaxLength("streetAddressVal", streetAddressVal, 255);
		checkMaxLength("subjectCommonName", subjectCommonName, 255);
		checkMaxLength("subjectCountry", subjectCountry, 255);
		checkMaxLength("subjectEmail", subjectEmail, 255);
		checkMaxLength("subjectGivenName", subjectGivenName, 255);
		checkMaxLength("subjectLocality", subjectLocality, 255);
		checkMaxLength("subjectOrgUnit", subjectOrgUnit, 255);
		checkMaxLength("subjectOrganization", subjectOrganization, 255);
		checkMaxLength("subjectPostalCode", subjectPostalCode, 255);
		checkMaxLength("subjectStateOrProvince", subjectStateOrProvince, 255);
		checkMaxLength("subjectStreet", subjectStreet, 255);
		checkMaxLength("subjectSurname", subjectSurname, 255);
		checkMaxLength("subjectTitle", subjectTitle, 255);
		checkMaxLength("surnameVal", surnameVal, 255);
		checkMaxLength("titleVal", titleVal, 255);
		checkMaxLength("usrPrincipalNameVal", usrPrincipalNameVal, 255);
		// winCaCertTemplate is the other field allowed 4000 characters.
		checkMaxLength("winCaCertTemplate", winCaCertTemplate, 4000);
		checkMaxLength("winCaConfigName", winCaConfigName, 255);
		checkMaxLength("windowsCaConfigName", windowsCaConfigName, 255);
		checkMaxLength("windowsCaName", windowsCaName, 255);
	}

	/**
	 * Returns the raw Boolean, possibly null; getProfileActive returns this same value.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getAllowForSmartcards() {
		return allowForSmartcards;
	}

	public void setAllowForSmartcards(Boolean allowForSmartcards) {
		this.allowForSmartcards = allowForSmartcards;
	}

	public Boolean getAllowForSoftkeys() {
		return allowForSoftkeys;
	}

	public void setAllowForSoftkeys(Boolean allowForSoftkeys) {
		this.allowForSoftkeys = allowForSoftkeys;
	}

	public Boolean getAllowPrivKeyDownload() {
		return allowPrivKeyDownload;
	}

	public void setAllowPrivKeyDownload(Boolean allowPrivKeyDownload) {
		this.allowPrivKeyDownload = allowPrivKeyDownload;
	}

	public Boolean getAutoRenew() {
		return autoRenew;
	}

	public void setAutoRenew(Boolean autoRenew) {
		this.autoRenew = autoRenew;
	}

	public Boolean getBasicConstraintsCa() {
		return basicConstraintsCa;
	}

	public void setBasicConstraintsCa(Boolean basicConstraintsCa) {
		this.basicConstraintsCa = basicConstraintsCa;
	}

	public Long getCommonNameSel() {
		return commonNameSel;
	}

	public void setCommonNameSel(Long commonNameSel) {
		this.commonNameSel = commonNameSel;
	}

	public String getCommonNameVal() {
		return commonNameVal;
	}

	public void setCommonNameVal(String commonNameVal) {
		this.commonNameVal = commonNameVal;
	}

	public Long getCountryNameSel() {
		return countryNameSel;
	}

	public void setCountryNameSel(Long countryNameSel) {
		this.countryNameSel = countryNameSel;
	}

	public String getCountryNameVal() {
		return countryNameVal;
	}

	public void setCountryNameVal(String countryNameVal) {
		this.countryNameVal = countryNameVal;
	}

	public Long getCrlDistPointSel() {
		return crlDistPointSel;
	}

	public void setCrlDistPointSel(Long crlDistPointSel) {
		this.crlDistPointSel = crlDistPointSel;
	}

	public String getCrlDistPointVal() {
		return crlDistPointVal;
	}

	public void setCrlDistPointVal(String crlDistPointVal) {
		this.crlDistPointVal = crlDistPointVal;
	}

	public Long getCrtPrfCrtUsrTypeId() {
		return crtPrfCrtUsrTypeId;
	}

	public void setCrtPrfCrtUsrTypeId(Long crtPrfCrtUsrTypeId) {
		this.crtPrfCrtUsrTypeId = crtPrfCrtUsrTypeId;
	}

	public Long getCsrUploadSel() {
		return csrUploadSel;
	}

	public void setCsrUploadSel(Long csrUploadSel) {
		this.csrUploadSel = csrUploadSel;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public Boolean getDelPrivKeyOnDownload() {
		return delPrivKeyOnDownload;
	}

	public void setDelPrivKeyOnDownload(Boolean delPrivKeyOnDownload) {
		this.delPrivKeyOnDownload = delPrivKeyOnDownload;
	}

	/** The same attribute as delPrivKeyOnDownload. */
	public boolean isDeleteOnDownload() {
		// Boolean.TRUE.equals maps null and FALSE to false, so an unset flag reads as false here,
		// while getDelPrivKeyOnDownload still returns null.
		return Boolean.TRUE.equals(delPrivKeyOnDownload);
	}

	/**
	 * Accepts null and writes the field directly: after setDeleteOnDownload(null),
	 * isDeleteOnDownload gives false and getDelPrivKeyOnDownload gives null.
	 */
	public void setDeleteOnDownload(Boolean deleteOnDownload) {
		this.delPrivKeyOnDownload = deleteOnDownload;
	}

	public String getEcCurve() {
		return ecCurve;
	}

	public void setEcCurve(String ecCurve) {
		this.ecCurve = ecCurve;
	}

	public String getEccCurveOid() {
		return eccCurveOid;
	}

	public void setEccCurveOid(String eccCurveOid) {
		this.eccCurveOid = eccCurveOid;
	}

	public Boolean getEfacCardNeeded() {
		return efacCardNeeded;
	}

	public void setEfacCardNeeded(Boolean efacCardNeeded) {
		this.efacCardNeeded = efacCardNeeded;
	}

	public Boolean getGenRandomPwd() {
		return genRandomPwd;
	}

	public void setGenRandomPwd(Boolean genRandomPwd) {
		this.genRandomPwd = genRandomPwd;
	}

	public Long getGivenNameSel() {
		return givenNameSel;
	}

	public void setGivenNameSel(Long givenNameSel) {
		this.givenNameSel = givenNameSel;
	}

	public String getGivenNameVal() {
		return givenNameVal;
	}

	public void setGivenNameVal(String givenNameVal) {
		this.givenNameVal = givenNameVal;
	}

	public Long getHashAlgId() {
		return hashAlgId;
	}

	public void setHashAlgId(Long hashAlgId) {
		this.hashAlgId = hashAlgId;
	}

	public Boolean getIpAddrOk() {
		return ipAddrOk;
	}

	public void setIpAddrOk(Boolean ipAddrOk) {
		this.ipAddrOk = ipAddrOk;
	}

	public Boolean getIpAddrOkA() {
		return ipAddrOkA;
	}

	public void setIpAddrOkA(Boolean ipAddrOkA) {
		this.ipAddrOkA = ipAddrOkA;
	}

	/**
	 * Returns the array last given to setIsNullAttributes, or null before any call.
	 */
	public String[] getIsNullAttributes() {
		return isNullAttributes;
	}

	public void setIsNullAttributes(String[] isNullAttributes) {
		// The array is stored here first and then passed to Entity's setter, so after the call
		// both refer to the array that was given.
		this.isNullAttributes = isNullAttributes;
		super.setIsNullAttributes(isNullAttributes);
	}

	public Long getIssuerType() {
		return issuerType;
	}

	public void setIssuerType(Long issuerType) {
		this.issuerType = issuerType;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Long getKeyUsage() {
		return keyUsage;
	}

	public void setKeyUsage(Long keyUsage) {
		this.keyUsage = keyUsage;
	}

	/** The same attribute as keyUsage. */
	public Long getKeyUsageBits() {
		return keyUsage;
	}

	/**
	 * Overwrites keyUsage, so whichever of setKeyUsage and setKeyUsageBits runs last wins.
	 */
	public void setKeyUsageBits(Long keyUsageBits) {
		this.keyUsage = keyUsageBits;
	}

	public Boolean getKeygenApplNeeded() {
		return keygenApplNeeded;
	}

	public void setKeygenApplNeeded(Boolean keygenApplNeeded) {
		this.keygenApplNeeded = keygenApplNeeded;
	}

	public Long getLocalityNameSel() {
		return localityNameSel;
	}

	public void setLocalityNameSel(Long localityNameSel) {
		this.localityNameSel = localityNameSel;
	}

	public String getLocalityNameVal() {
		return localityNameVal;
	}

	public void setLocalityNameVal(String localityNameVal) {
		this.localityNameVal = localityNameVal;
	}

	/** The same attribute as lockUserIfCertInvalid. */
	public boolean isLockUserIdOnInvalidCert() {
		// null counts as false, so an unset lockUserIfCertInvalid reads as false here.
		return Boolean.TRUE.equals(lockUserIfCertInvalid);
	}

	/**
	 * Writes lockUserIfCertInvalid. Use getLockUserIfCertInvalid to tell null apart from FALSE.
	 */
	public void setLockUserIdOnInvalidCert(Boolean lockUserIdOnInvalidCert) {
		this.lockUserIfCertInvalid = lockUserIdOnInvalidCert;
	}

	public Boolean getLockUserIfCertInvalid() {
		return lockUserIfCertInvalid;
	}

	public void setLockUserIfCertInvalid(Boolean lockUserIfCertInvalid) {
		this.lockUserIfCertInvalid = lockUserIfCertInvalid;
	}

	public Boolean getOcspNoCheck() {
		return ocspNoCheck;
	}

	public void setOcspNoCheck(Boolean ocspNoCheck) {
		this.ocspNoCheck = ocspNoCheck;
	}

	public Long getOcspUrlSel() {
		return ocspUrlSel;
	}

	public void setOcspUrlSel(Long ocspUrlSel) {
		this.ocspUrlSel = ocspUrlSel;
	}

	public String getOcspUrlVal() {
		return ocspUrlVal;
	}

	public void setOcspUrlVal(String ocspUrlVal) {
		this.ocspUrlVal = ocspUrlVal;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOrgNameSel() {
		return orgNameSel;
	}

	public void setOrgNameSel(Long orgNameSel) {
		this.orgNameSel = orgNameSel;
	}

	public String getOrgNameVal() {
		return orgNameVal;
	}

	public void setOrgNameVal(String orgNameVal) {
		this.orgNameVal = orgNameVal;
	}

	public Long getOrgUnitNameSel() {
		return orgUnitNameSel;
	}

	public void setOrgUnitNameSel(Long orgUnitNameSel) {
		this.orgUnitNameSel = orgUnitNameSel;
	}

	public String getOrgUnitNameVal() {
		return orgUnitNameVal;
	}

	public void setOrgUnitNameVal(String orgUnitNameVal) {
		this.orgUnitNameVal = orgUnitNameVal;
	}

	public Long getPasswordSendModeId() {
		return passwordSendModeId;
	}

	public void setPasswordSendModeId(Long passwordSendModeId) {
		this.passwordSendModeId = passwordSendModeId;
	}

	public Long getPinLetterFormat() {
		return pinLetterFormat;
	}

	public void setPinLetterFormat(Long pinLetterFormat) {
		this.pinLetterFormat = pinLetterFormat;
	}

	public Long getPinLetterTemplate() {
		return pinLetterTemplate;
	}

	public void setPinLetterTemplate(Long pinLetterTemplate) {
		this.pinLetterTemplate = pinLetterTemplate;
	}

	public Long getPostalCodeSel() {
		return postalCodeSel;
	}

	public void setPostalCodeSel(Long postalCodeSel) {
		this.postalCodeSel = postalCodeSel;
	}

	public String getPostalCodeVal() {
		return postalCodeVal;
	}

	public void setPostalCodeVal(String postalCodeVal) {
		this.postalCodeVal = postalCodeVal;
	}

	/** The same attribute as allowPrivKeyDownload. */
	public boolean isPrivKeyDownloadAllowed() {
		// Returns true only for Boolean.TRUE; with allowPrivKeyDownload null or FALSE it returns
		// false.
		return Boolean.TRUE.equals(allowPrivKeyDownload);
	}

	/**
	 * Writes allowPrivKeyDownload, the same field as setAllowPrivKeyDownload, and may store null.
	 */
	public void setPrivKeyDownloadAllowed(Boolean privKeyDownloadAllowed) {
		this.allowPrivKeyDownload = privKeyDownloadAllowed;
	}

	public Boolean getProcedureNameMand() {
		return procedureNameMand;
	}

	public void setProcedureNameMand(Boolean procedureNameMand) {
		this.procedureNameMand = procedureNameMand;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	/** The same attribute as profileName. */
	@Override
	public String getName() {
		// Overrides Entity's accessor, so calls to getName made through Entity also return
		// profileName.
		return profileName;
	}

	@Override
	public void setName(String name) {
		// Writes profileName: setName("A") then getCertProfileName() returns "A", and
		// getProfileName() does too.
		this.profileName = name;
	}

	public Long getQualCertTypeId() {
		return qualCertTypeId;
	}

	public void setQualCertTypeId(Long qualCertTypeId) {
		this.qualCertTypeId = qualCertTypeId;
	}

	/** The same attribute as genRandomPwd. */
	public boolean isRandomPasswordGeneration() {
		// null and FALSE both give false.
		return Boolean.TRUE.equals(genRandomPwd);
	}

	/**
	 * Writes genRandomPwd, which setGenRandomPwd also writes.
	 */
	public void setRandomPasswordGeneration(Boolean randomPasswordGeneration) {
		this.genRandomPwd = randomPasswordGeneration;
	}

	public Long getRegAuthId() {
		return regAuthId;
	}

	public void setRegAuthId(Long regAuthId) {
		this.regAuthId = regAuthId;
	}

	public Long getRegAuthPinLetterId() {
		return regAuthPinLetterId;
	}

	public void setRegAuthPinLetterId(Long regAuthPinLetterId) {
		this.regAuthPinLetterId = regAuthPinLetterId;
	}

	public Long getRestrictionSel() {
		return restrictionSel;
	}

	public void setRestrictionSel(Long restrictionSel) {
		this.restrictionSel = restrictionSel;
	}

	public String getRestrictionVal() {
		return restrictionVal;
	}

	public void setRestrictionVal(String restrictionVal) {
		this.restrictionVal = restrictionVal;
	}

	public Boolean getRevokeAtRenewal() {
		return revokeAtRenewal;
	}

	public void setRevokeAtRenewal(Boolean revokeAtRenewal) {
		this.revokeAtRenewal = revokeAtRenewal;
	}

	public Long getRsaKeyBits() {
		return rsaKeyBits;
	}

	public void setRsaKeyBits(Long rsaKeyBits) {
		this.rsaKeyBits = rsaKeyBits;
	}

	public Long getRsaKeyBitsA() {
		return rsaKeyBitsA;
	}

	public void setRsaKeyBitsA(Long rsaKeyBitsA) {
		this.rsaKeyBitsA = rsaKeyBitsA;
	}

	public Long getSanDnsNamesMax() {
		return sanDnsNamesMax;
	}

	public void setSanDnsNamesMax(Long sanDnsNamesMax) {
		this.sanDnsNamesMax = sanDnsNamesMax;
	}

	public Long getSanRfc822NameSel() {
		return sanRfc822NameSel;
	}

	public void setSanRfc822NameSel(Long sanRfc822NameSel) {
		this.sanRfc822NameSel = sanRfc822NameSel;
	}

	public String getSanRfc822NameVal() {
		return sanRfc822NameVal;
	}

	public void setSanRfc822NameVal(String sanRfc822NameVal) {
		this.sanRfc822NameVal = sanRfc822NameVal;
	}

	/** The same attribute as sendPrKeyDownloadLink. */
	public boolean isSendDownloadLink() {
		// Returns true only when sendPrKeyDownloadLink is Boolean.TRUE.
		return Boolean.TRUE.equals(sendPrKeyDownloadLink);
	}

	/**
	 * Writes sendPrKeyDownloadLink, so the last call of setSendDownloadLink or
	 * setSendPrKeyDownloadLink decides the value.
	 */
	public void setSendDownloadLink(Boolean sendDownloadLink) {
		this.sendPrKeyDownloadLink = sendDownloadLink;
	}

	public Boolean getSendPrKeyDownloadLink() {
		return sendPrKeyDownloadLink;
	}

	public void setSendPrKeyDownloadLink(Boolean sendPrKeyDownloadLink) {
		this.sendPrKeyDownloadLink = sendPrKeyDownloadLink;
	}

	public Long getSerialNumberSel() {
		return serialNumberSel;
	}

	public void setSerialNumberSel(Long serialNumberSel) {
		this.serialNumberSel = serialNumberSel;
	}

	public Long getSignModeId() {
		return signModeId;
	}

	public void setSignModeId(Long signModeId) {
		this.signModeId = signModeId;
	}

	/** The same attribute as allowForSmartcards. */
	public boolean isSmartcardAllowed() {
		// null and FALSE both give false.
		return Boolean.TRUE.equals(allowForSmartcards);
	}

	/**
	 * Writes allowForSmartcards, the same field as setAllowForSmartcards.
	 */
	public void setSmartcardAllowed(Boolean smartcardAllowed) {
		this.allowForSmartcards = smartcardAllowed;
	}

	/** The same attribute as allowForSoftkeys. */
	public boolean isSoftkeyAllowed() {
		// null and FALSE both give false.
		return Boolean.TRUE.equals(allowForSoftkeys);
	}

	/**
	 * Writes allowForSoftkeys, the same field as setAllowForSoftkeys.
	 */
	public void setSoftkeyAllowed(Boolean softkeyAllowed) {
		this.allowForSoftkeys = softkeyAllowed;
	}

	public Long getSoftkeyType() {
		return softkeyType;
	}

	public void setSoftkeyType(Long softkeyType) {
		this.softkeyType = softkeyType;
	}

	public Long getStateOrProvinceSel() {
		return stateOrProvinceSel;
	}

	public void setStateOrProvinceSel(Long stateOrProvinceSel) {
		this.stateOrProvinceSel = stateOrProvinceSel;
	}

	public String getStateOrProvinceVal() {
		return stateOrProvinceVal;
	}

	public void setStateOrProvinceVal(String stateOrProvinceVal) {
		this.stateOrProvinceVal = stateOrProvinceVal;
	}

	public Long getStreetAddressSel() {
		return streetAddressSel;
	}

	public void setStreetAddressSel(Long streetAddressSel) {
		this.streetAddressSel = streetAddressSel;
	}

	public String getStreetAddressVal() {
		return streetAddressVal;
	}

	public void setStreetAddressVal(String streetAddressVal) {
		this.streetAddressVal = streetAddressVal;
	}

	public Boolean getSubjCnMustBeSanToo() {
		return subjCnMustBeSanToo;
	}

	public void setSubjCnMustBeSanToo(Boolean subjCnMustBeSanToo) {
		this.subjCnMustBeSanToo = subjCnMustBeSanToo;
	}

	public Boolean getSubjFromUserName() {
		return subjFromUserName;
	}

	public void setSubjFromUserName(Boolean subjFromUserName) {
		this.subjFromUserName = subjFromUserName;
	}

	public String getSubjectCommonName() {
		return subjectCommonName;
	}

	public void setSubjectCommonName(String subjectCommonName) {
		this.subjectCommonName = subjectCommonName;
	}

	public String getSubjectCountry() {
		return subjectCountry;
	}

	public void setSubjectCountry(String subjectCountry) {
		this.subjectCountry = subjectCountry;
	}

	public String getSubjectEmail() {
		return subjectEmail;
	}

	public void setSubjectEmail(String subjectEmail) {
		this.subjectEmail = subjectEmail;
	}

	public String getSubjectGivenName() {
		return subjectGivenName;
	}

	public void setSubjectGivenName(String subjectGivenName) {
		this.subjectGivenName = subjectGivenName;
	}

	public String getSubjectLocality() {
		return subjectLocality;
	}

	public void setSubjectLocality(String subjectLocality) {
		this.subjectLocality = subjectLocality;
	}

	public String getSubjectOrgUnit() {
		return subjectOrgUnit;
	}

	public void setSubjectOrgUnit(String subjectOrgUnit) {
		this.subjectOrgUnit = subjectOrgUnit;
	}

	public String getSubjectOrganization() {
		return subjectOrganization;
	}

	public void setSubjectOrganization(String subjectOrganization) {
		this.subjectOrganization = subjectOrganization;
	}

	public String getSubjectPostalCode() {
		return subjectPostalCode;
	}

	public void setSubjectPostalCode(String subjectPostalCode) {
		this.subjectPostalCode = subjectPostalCode;
	}

	public String getSubjectStateOrProvince() {
		return subjectStateOrProvince;
	}

	public void setSubjectStateOrProvince(String subjectStateOrProvince) {
		this.subjectStateOrProvince = subjectStateOrProvince;
	}

	public String getSubjectStreet() {
		return subjectStreet;
	}

	public void setSubjectStreet(String subjectStreet) {
		this.subjectStreet = subjectStreet;
	}

	public String getSubjectSurname() {
		return subjectSurname;
	}

	public void setSubjectSurname(String subjectSurname) {
		this.subjectSurname = subjectSurname;
	}

	public String getSubjectTitle() {
		return subjectTitle;
	}

	public void setSubjectTitle(String subjectTitle) {
		this.subjectTitle = subjectTitle;
	}

	public Boolean getSubmitterEmailMand() {
		return submitterEmailMand;
	}

	public void setSubmitterEmailMand(Boolean submitterEmailMand) {
		this.submitterEmailMand = submitterEmailMand;
	}

	public Long getSurnameSel() {
		return surnameSel;
	}

	public void setSurnameSel(Long surnameSel) {
		this.surnameSel = surnameSel;
	}

	public String getSurnameVal() {
		return surnameVal;
	}

	public void setSurnameVal(String surnameVal) {
		this.surnameVal = surnameVal;
	}

	public Long getTitleSel() {
		return titleSel;
	}

	public void setTitleSel(Long titleSel) {
		this.titleSel = titleSel;
	}

	public String getTitleVal() {
		return titleVal;
	}

	public void setTitleVal(String titleVal) {
		this.titleVal = titleVal;
	}

	public Boolean getUsable() {
		return usable;
	}

	public void setUsable(Boolean usable) {
		this.usable = usable;
	}

	/** The same attribute as crtPrfCrtUsrTypeId. */
	public Long getUserIdType() {
		return crtPrfCrtUsrTypeId;
	}

	/**
	 * Writes crtPrfCrtUsrTypeId; the last of the two setters to run wins.
	 */
	public void setUserIdType(Long userIdType) {
		this.crtPrfCrtUsrTypeId = userIdType;
	}

	/** The profile a search is restricted to: the id of the search pattern (null: any profile). */
	public Long getUserOwner() {
		return getId();
	}

	/**
	 * Changes the entity id itself, the same value getCertProfileId returns: setUserOwner(5L)
	 * makes getCertProfileId() return 5.
	 */
	public void setUserOwner(Long userOwner) {
		setId(userOwner);
	}

	public Long getUsrPrincipalNameSel() {
		return usrPrincipalNameSel;
	}

	public void setUsrPrincipalNameSel(Long usrPrincipalNameSel) {
		this.usrPrincipalNameSel = usrPrincipalNameSel;
	}

	public String getUsrPrincipalNameVal() {
		return usrPrincipalNameVal;
	}

	public void setUsrPrincipalNameVal(String usrPrincipalNameVal) {
		this.usrPrincipalNameVal = usrPrincipalNameVal;
	}

	/** Sets the user principal name of the subject, see {@link #setUsrPrincipalNameVal(String)}. */
	public void setSubjectUpn(String subjectUpn) {
		// Has no matching getter. Read the value back with getUsrPrincipalNameVal or
		// getUserPrincipalNameValue.
		setUsrPrincipalNameVal(subjectUpn);
	}

	public Long getValidDays() {
		return validDays;
	}

	public void setValidDays(Long validDays) {
		this.validDays = validDays;
	}

	public Boolean getValidNotBeforeEdit() {
		return validNotBeforeEdit;
	}

	public void setValidNotBeforeEdit(Boolean validNotBeforeEdit) {
		this.validNotBeforeEdit = validNotBeforeEdit;
	}

	public Long getValidationType() {
		return validationType;
	}

	public void setValidationType(Long validationType) {
		this.validationType = validationType;
	}

	/** The same attribute as validDays. */
	public Long getValidityDays() {
		return validDays;
	}

	/**
	 * Writes validDays, the same field as setValidDays.
	 */
	public void setValidityDays(Long validityDays) {
		this.validDays = validityDays;
	}

	public Boolean getWildcardDnsDomOk() {
		return wildcardDnsDomOk;
	}

	public void setWildcardDnsDomOk(Boolean wildcardDnsDomOk) {
		this.wildcardDnsDomOk = wildcardDnsDomOk;
	}

	public Boolean getWildcardDnsDomOkA() {
		return wildcardDnsDomOkA;
	}

	public void setWildcardDnsDomOkA(Boolean wildcardDnsDomOkA) {
		this.wildcardDnsDomOkA = wildcardDnsDomOkA;
	}

	public String getWinCaCertTemplate() {
		return winCaCertTemplate;
	}

	public void setWinCaCertTemplate(String winCaCertTemplate) {
		this.winCaCertTemplate = winCaCertTemplate;
	}

	public String getWinCaConfigName() {
		return winCaConfigName;
	}

	public void setWinCaConfigName(String winCaConfigName) {
		this.winCaConfigName = winCaConfigName;
	}

	public String getWindowsCaConfigName() {
		return windowsCaConfigName;
	}

	public void setWindowsCaConfigName(String windowsCaConfigName) {
		this.windowsCaConfigName = windowsCaConfigName;
	}

	public String getWindowsCaName() {
		return windowsCaName;
	}

	public void setWindowsCaName(String windowsCaName) {
		this.windowsCaName = windowsCaName;
	}

	/**
	 * Reads the entity id held by Entity, not a field of this class, whereas CertProfDomain stores
	 * certProfileId as a field of its own.
	 */
	public Long getCertProfileId() {
		return getId();
	}

	/**
	 * Changes the entity id, which getUserOwner also returns.
	 */
	public void setCertProfileId(Long certProfileId) {
		setId(certProfileId);
	}

	/**
	 * The same attribute as profileName.
	 */
	public String getCertProfileName() {
		return profileName;
	}

	/**
	 * Writes profileName, the field that setName and setProfileName also write.
	 */
	public void setCertProfileName(String certProfileName) {
		this.profileName = certProfileName;
	}

	/**
	 * The same attribute as countryNameSel.
	 */
	public Long getCountryMode() {
		return countryNameSel;
	}

	/**
	 * Writes countryNameSel, so the last of setCountryNameSel and setCountryMode wins.
	 */
	public void setCountryMode(Long countryMode) {
		this.countryNameSel = countryMode;
	}

	/**
	 * The same attribute as countryNameVal.
	 */
	public String getCountryValue() {
		return countryNameVal;
	}

	public void setCountryValue(String countryValue) {
		// Writes countryNameVal, which validate bounds to 255 characters.
		this.countryNameVal = countryValue;
	}

	/**
	 * The same attribute as csrUploadSel.
	 */
	public Long getCsrMode() {
		return csrUploadSel;
	}

	public void setCsrMode(Long csrMode) {
		// Writes csrUploadSel; csrUpload has no …Val partner.
		this.csrUploadSel = csrMode;
	}

	/**
	 * The same attribute as sanRfc822NameSel.
	 */
	public Long getEmailMode() {
		return sanRfc822NameSel;
	}

	public void setEmailMode(Long emailMode) {
		// Writes sanRfc822NameSel, so the email mode and the SAN selector are one value.
		this.sanRfc822NameSel = emailMode;
	}

	/**
	 * The same attribute as sanRfc822NameVal.
	 */
	public String getEmailValue() {
		return sanRfc822NameVal;
	}

	public void setEmailValue(String emailValue) {
		// Writes sanRfc822NameVal, bounded to 255 characters by validate.
		this.sanRfc822NameVal = emailValue;
	}

	/**
	 * The same attribute as givenNameSel.
	 */
	public Long getGivenNameMode() {
		return givenNameSel;
	}

	public void setGivenNameMode(Long givenNameMode) {
		// Writes givenNameSel.
		this.givenNameSel = givenNameMode;
	}

	/**
	 * The same attribute as givenNameVal.
	 */
	public String getGivenNameValue() {
		return givenNameVal;
	}

	public void setGivenNameValue(String givenNameValue) {
		// Writes givenNameVal.
		this.givenNameVal = givenNameValue;
	}

	/**
	 * The same attribute as rsaKeyBits.
	 */
	public Long getKeyLength() {
		return rsaKeyBits;
	}

	/**
	 * Writes rsaKeyBits, the field that setRsaKeyBits and setRsaKeyLength also write; rsaKeyBitsA
	 * is not touched.
	 */
	public void setKeyLength(Long keyLength) {
		this.rsaKeyBits = keyLength;
	}

	/** The key algorithm ("RSA", "EC") of a request shown with the profile's fields; not stored. */
	private String keyAlgorithm;

	/**
	 * keyAlgorithm is not among the names defAttributes returns, and validate does not check it.
	 */
	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	/**
	 * The same attribute as localityNameSel.
	 */
	public Long getLocalityMode() {
		return localityNameSel;
	}

	public void setLocalityMode(Long localityMode) {
		// Writes localityNameSel.
		this.localityNameSel = localityMode;
	}

	/**
	 * The same attribute as localityNameVal.
	 */
	public String getLocalityValue() {
		return localityNameVal;
	}

	public void setLocalityValue(String localityValue) {
		// Writes localityNameVal.
		this.localityNameVal = localityValue;
	}

	/**
	 * The same attribute as orgNameSel.
	 */
	public Long getOrganizationMode() {
		return orgNameSel;
	}

	public void setOrganizationMode(Long organizationMode) {
		// Writes orgNameSel.
		this.orgNameSel = organizationMode;
	}

	/**
	 * The same attribute as orgNameVal.
	 */
	public String getOrganizationValue() {
		return orgNameVal;
	}

	public void setOrganizationValue(String organizationValue) {
		// Writes orgNameVal.
		this.orgNameVal = organizationValue;
	}

	/**
	 * The same attribute as orgUnitNameSel.
	 */
	public Long getOrganizationalUnitMode() {
		return orgUnitNameSel;
	}

	public void setOrganizationalUnitMode(Long organizationalUnitMode) {
		// Writes orgUnitNameSel.
		this.orgUnitNameSel = organizationalUnitMode;
	}

	/**
	 * The same attribute as orgUnitNameVal.
	 */
	public String getOrganizationalUnitValue() {
		return orgUnitNameVal;
	}

	public void setOrganizationalUnitValue(String organizationalUnitValue) {
		// Writes orgUnitNameVal.
		this.orgUnitNameVal = organizationalUnitValue;
	}

	/**
	 * The same attribute as postalCodeSel.
	 */
	public Long getPostalCodeMode() {
		return postalCodeSel;
	}

	public void setPostalCodeMode(Long postalCodeMode) {
		// Writes postalCodeSel.
		this.postalCodeSel = postalCodeMode;
	}

	/**
	 * The same attribute as postalCodeVal.
	 */
	public String getPostalCodeValue() {
		return postalCodeVal;
	}

	public void setPostalCodeValue(String postalCodeValue) {
		// Writes postalCodeVal; subjectPostalCode is a separate field.
		this.postalCodeVal = postalCodeValue;
	}

	/**
	 * The same attribute as active.
	 */
	public Boolean getProfileActive() {
		return active;
	}

	/**
	 * Writes active, so setActive and setProfileActive change one value.
	 */
	public void setProfileActive(Boolean profileActive) {
		this.active = profileActive;
	}

	/**
	 * The same attribute as rsaKeyBits.
	 */
	public Long getRsaKeyLength() {
		return rsaKeyBits;
	}

	/**
	 * Third writer of rsaKeyBits, next to setRsaKeyBits and setKeyLength.
	 */
	public void setRsaKeyLength(Long rsaKeyLength) {
		this.rsaKeyBits = rsaKeyLength;
	}

	/**
	 * The same attribute as stateOrProvinceSel.
	 */
	public Long getStateMode() {
		return stateOrProvinceSel;
	}

	public void setStateMode(Long stateMode) {
		// Writes stateOrProvinceSel.
		this.stateOrProvinceSel = stateMode;
	}

	/**
	 * The same attribute as stateOrProvinceVal.
	 */
	public String getStateValue() {
		return stateOrProvinceVal;
	}

	public void setStateValue(String stateValue) {
		// Writes stateOrProvinceVal; subjectStateOrProvince is a separate field.
		this.stateOrProvinceVal = stateValue;
	}

	/**
	 * The same attribute as streetAddressSel.
	 */
	public Long getStreetAddressMode() {
		return streetAddressSel;
	}

	public void setStreetAddressMode(Long streetAddressMode) {
		// Writes streetAddressSel.
		this.streetAddressSel = streetAddressMode;
	}

	/**
	 * The same attribute as streetAddressVal.
	 */
	public String getStreetAddressValue() {
		return streetAddressVal;
	}

	public void setStreetAddressValue(String streetAddressValue) {
		// Writes streetAddressVal; subjectStreet is a separate field.
		this.streetAddressVal = streetAddressValue;
	}

	/**
	 * The same attribute as surnameSel.
	 */
	public Long getSurnameMode() {
		return surnameSel;
	}

	public void setSurnameMode(Long surnameMode) {
		// Writes surnameSel.
		this.surnameSel = surnameMode;
	}

	/**
	 * The same attribute as surnameVal.
	 */
	public String getSurnameValue() {
		return surnameVal;
	}

	public void setSurnameValue(String surnameValue) {
		// Writes surnameVal; subjectSurname is a separate field.
		this.surnameVal = surnameValue;
	}

	/**
	 * The same attribute as titleSel.
	 */
	public Long getTitleMode() {
		return titleSel;
	}

	public void setTitleMode(Long titleMode) {
		// Writes titleSel.
		this.titleSel = titleMode;
	}

	/**
	 * The same attribute as titleVal.
	 */
	public String getTitleValue() {
		return titleVal;
	}

	public void setTitleValue(String titleValue) {
		// Writes titleVal; subjectTitle is a separate field.
		this.titleVal = titleValue;
	}

	/**
	 * The same attribute as usrPrincipalNameSel.
	 */
	public Long getUserPrincipalNameMode() {
		return usrPrincipalNameSel;
	}

	public void setUserPrincipalNameMode(Long userPrincipalNameMode) {
		// Writes usrPrincipalNameSel.
		this.usrPrincipalNameSel = userPrincipalNameMode;
	}

	/**
	 * The same attribute as usrPrincipalNameVal.
	 */
	public String getUserPrincipalNameValue() {
		return usrPrincipalNameVal;
	}

	public void setUserPrincipalNameValue(String userPrincipalNameValue) {
		// Writes usrPrincipalNameVal, the same field that setSubjectUpn writes.
		this.usrPrincipalNameVal = userPrincipalNameValue;
	}

	/** Whether the profile is one of the installation that organizations may use but not change. */
	private Boolean readOnly;

	/**
	 * Unlike keyAlgorithm, readOnly is listed in attributeNames, as its last entry, though it is
	 * declared after the methods.
	 */
	public Boolean getReadOnly() {
		return readOnly;
	}

	/**
	 * validate does not check this flag, so null stays null.
	 */
	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}
}
