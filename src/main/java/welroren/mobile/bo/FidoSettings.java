/*
 * Holds one organization's FIDO settings as a single entity: which attestation types and which
 * algorithm are allowed, which certificate and metadata checks run, timeouts and cleanup times,
 * and cached metadata bytes with their update dates. Apart from defAttributes, validate and the
 * Boolean overload of setUserVerification, every method is a plain getter or setter over its own
 * field. Nothing here derives one setting from another, so related values such as lastUpdate,
 * nextUpdate and the update intervals are kept in step only by whoever sets them.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * The FIDO (WebAuthn) settings of an organization: the attestation types, algorithms and checks
 * accepted.
 */
public class FidoSettings extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Boxed Booleans: null means unset and is distinct from false, and unboxing a null one throws
	 * NullPointerException.
	 */
	private Boolean allowAttTypeAnnCa;
	private Boolean allowAttTypeAttCa;
	private Boolean allowAttTypeBasic;
	private Boolean allowAttTypeNone;
	private Boolean allowAttTypeSelf;
	private Boolean allowEd25519;
	private String attConveyancePref;
	private String attestation;
	private Boolean checkCrl;
	private Boolean checkMetadata;
	private Boolean checkOcsp;
	/**
	 * These Long times, like regTimeout and removeUnfinishedCredsSeconds, get no range or sign
	 * check; zero, negative or null values all pass validate.
	 */
	private Long deleteNonCompletedRegistrationsTime;
	private Long deleteOldLoggedChallengesTime;
	private Long deleteRevertedLoggedChallengesTime;
	private Boolean failIfRootCaMetadataNotFound;
	private Boolean failIfUnknownAaguid;
	/**
	 * lastUpdate and nextUpdate are mutable java.util.Date objects shared by reference through
	 * getter and setter, so changing a returned Date changes this entity.
	 */
	private Date lastUpdate;
	/**
	 * mdUpdateInterval and updateIntervalDays are separate fields; nothing in this class computes
	 * nextUpdate from lastUpdate plus either of them.
	 */
	private Long mdUpdateInterval;
	/**
	 * metaData, metaDataToc and tocBytes are byte arrays passed by reference in both directions,
	 * with no size bound in validate.
	 */
	private byte[] metaData;
	private byte[] metaDataToc;
	private Boolean multipleRegistration;
	private Date nextUpdate;
	/**
	 * Not among the names defAttributes returns, and its setter adds no pattern condition, unlike
	 * the array setters of FidoCredential.
	 */
	private String[] notValidFields;
	private Boolean onlyDevicesWithMD;
	private Boolean onlyFidoCertified;
	/**
	 * orgId and secSignOrgId are two independent ids; nothing here keeps them consistent with each
	 * other.
	 */
	private Long orgId;
	private Long regTimeout;
	private Long removeUnfinishedCredsSeconds;
	private Boolean requireResidentKey;
	private Long secSignOrgId;
	/**
	 * Two independent fields; setting one does not change the other.
	 */
	private Long threadSleep;
	private Long threadSleepSeconds;
	private byte[] tocBytes;
	private Long updateIntervalDays;

	/**
	 * The 34 names defAttributes returns: one for each field above except notValidFields, plus
	 * userVerification, whose field is declared near the end of the class.
	 */
	private static final String[] attributeNames = {
		"allowAttTypeAnnCa",
		"allowAttTypeAttCa",
		"allowAttTypeBasic",
		"allowAttTypeNone",
		"allowAttTypeSelf",
		"allowEd25519",
		"attConveyancePref",
		"attestation",
		"checkCrl",
		"checkMetadata",
		"checkOcsp",
		"deleteNonCompletedRegistrationsTime",
		"deleteOldLoggedChallengesTime",
		"deleteRevertedLoggedChallengesTime",
		"failIfRootCaMetadataNotFound",
		"failIfUnknownAaguid",
		"lastUpdate",
		"mdUpdateInterval",
		"metaData",
		"metaDataToc",
		"multipleRegistration",
		"nextUpdate",
		"onlyDevicesWithMD",
		"onlyFidoCertified",
		"orgId",
		"regTimeout",
		"removeUnfinishedCredsSeconds",
		"requireResidentKey",
		"secSignOrgId",
		"threadSleep",
		"threadSleepSeconds",
		"tocBytes",
		"updateIntervalDays",
		"userVerification"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Only these two Strings are bounded; userVerification, also a String, is not length-checked,
	 * and no field is required, so for example an instance without orgId passes these checks.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("attConveyancePref", attConveyancePref, 255);
		checkMaxLength("attestation", attestation, 255);
	}

	public Boolean getAllowAttTypeAnnCa() {
		return allowAttTypeAnnCa;
	}

	public void setAllowAttTypeAnnCa(Boolean allowAttTypeAnnCa) {
		this.allowAttTypeAnnCa = allowAttTypeAnnCa;
	}

	public Boolean getAllowAttTypeAttCa() {
		return allowAttTypeAttCa;
	}

	public void setAllowAttTypeAttCa(Boolean allowAttTypeAttCa) {
		this.allowAttTypeAttCa = allowAttTypeAttCa;
	}

	public Boolean getAllowAttTypeBasic() {
		return allowAttTypeBasic;
	}

	public void setAllowAttTypeBasic(Boolean allowAttTypeBasic) {
		this.allowAttTypeBasic = allowAttTypeBasic;
	}

	public Boolean getAllowAttTypeNone() {
		return allowAttTypeNone;
	}

	public void setAllowAttTypeNone(Boolean allowAttTypeNone) {
		this.allowAttTypeNone = allowAttTypeNone;
	}

	public Boolean getAllowAttTypeSelf() {
		return allowAttTypeSelf;
	}

	public void setAllowAttTypeSelf(Boolean allowAttTypeSelf) {
		this.allowAttTypeSelf = allowAttTypeSelf;
	}

	public Boolean getAllowEd25519() {
		return allowEd25519;
	}

	public void setAllowEd25519(Boolean allowEd25519) {
		this.allowEd25519 = allowEd25519;
	}

	public String getAttConveyancePref() {
		return attConveyancePref;
	}

	public void setAttConveyancePref(String attConveyancePref) {
		this.attConveyancePref = attConveyancePref;
	}

	public String getAttestation() {
		return attestation;
	}

	public void setAttestation(String attestation) {
		this.attestation = attestation;
	}

	public Boolean getCheckCrl() {
		return checkCrl;
	}

	public void setCheckCrl(Boolean checkCrl) {
		this.checkCrl = checkCrl;
	}

	public Boolean getCheckMetadata() {
		return checkMetadata;
	}

	public void setCheckMetadata(Boolean checkMetadata) {
		this.checkMetadata = checkMetadata;
	}

	public Boolean getCheckOcsp() {
		return checkOcsp;
	}

	public void setCheckOcsp(Boolean checkOcsp) {
		this.checkOcsp = checkOcsp;
	}

	public Long getDeleteNonCompletedRegistrationsTime() {
		return deleteNonCompletedRegistrationsTime;
	}

	public void setDeleteNonCompletedRegistrationsTime(Long deleteNonCompletedRegistrationsTime) {
		this.deleteNonCompletedRegistrationsTime = deleteNonCompletedRegistrationsTime;
	}

	public Long getDeleteOldLoggedChallengesTime() {
		return deleteOldLoggedChallengesTime;
	}

	public void setDeleteOldLoggedChallengesTime(Long deleteOldLoggedChallengesTime) {
		this.deleteOldLoggedChallengesTime = deleteOldLoggedChallengesTime;
	}

	public Long getDeleteRevertedLoggedChallengesTime() {
		return deleteRevertedLoggedChallengesTime;
	}

	public void setDeleteRevertedLoggedChallengesTime(Long deleteRevertedLoggedChallengesTime) {
		this.deleteRevertedLoggedChallengesTime = deleteRevertedLoggedChallengesTime;
	}

	public Boolean getFailIfRootCaMetadataNotFound() {
		return failIfRootCaMetadataNotFound;
	}

	public void setFailIfRootCaMetadataNotFound(Boolean failIfRootCaMetadataNotFound) {
		this.failIfRootCaMetadataNotFound = failIfRootCaMetadataNotFound;
	}

	public Boolean getFailIfUnknownAaguid() {
		return failIfUnknownAaguid;
	}

	public void setFailIfUnknownAaguid(Boolean failIfUnknownAaguid) {
		this.failIfUnknownAaguid = failIfUnknownAaguid;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public Long getMdUpdateInterval() {
		return mdUpdateInterval;
	}

	public void setMdUpdateInterval(Long mdUpdateInterval) {
		this.mdUpdateInterval = mdUpdateInterval;
	}

	public byte[] getMetaData() {
		return metaData;
	}

	public void setMetaData(byte[] metaData) {
		this.metaData = metaData;
	}

	public byte[] getMetaDataToc() {
		return metaDataToc;
	}

	public void setMetaDataToc(byte[] metaDataToc) {
		this.metaDataToc = metaDataToc;
	}

	public Boolean getMultipleRegistration() {
		return multipleRegistration;
	}

	public void setMultipleRegistration(Boolean multipleRegistration) {
		this.multipleRegistration = multipleRegistration;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	/**
	 * Returns the stored array itself, or null until setNotValidFields is called.
	 */
	public String[] getNotValidFields() {
		return notValidFields;
	}

	public void setNotValidFields(String[] notValidFields) {
		this.notValidFields = notValidFields;
	}

	public Boolean getOnlyDevicesWithMD() {
		return onlyDevicesWithMD;
	}

	public void setOnlyDevicesWithMD(Boolean onlyDevicesWithMD) {
		this.onlyDevicesWithMD = onlyDevicesWithMD;
	}

	public Boolean getOnlyFidoCertified() {
		return onlyFidoCertified;
	}

	public void setOnlyFidoCertified(Boolean onlyFidoCertified) {
		this.onlyFidoCertified = onlyFidoCertified;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getRegTimeout() {
		return regTimeout;
	}

	public void setRegTimeout(Long regTimeout) {
		this.regTimeout = regTimeout;
	}

	public Long getRemoveUnfinishedCredsSeconds() {
		return removeUnfinishedCredsSeconds;
	}

	public void setRemoveUnfinishedCredsSeconds(Long removeUnfinishedCredsSeconds) {
		this.removeUnfinishedCredsSeconds = removeUnfinishedCredsSeconds;
	}

	public Boolean getRequireResidentKey() {
		return requireResidentKey;
	}

	public void setRequireResidentKey(Boolean requireResidentKey) {
		this.requireResidentKey = requireResidentKey;
	}

	public Long getSecSignOrgId() {
		return secSignOrgId;
	}

	public void setSecSignOrgId(Long secSignOrgId) {
		this.secSignOrgId = secSignOrgId;
	}

	public Long getThreadSleep() {
		return threadSleep;
	}

	public void setThreadSleep(Long threadSleep) {
		this.threadSleep = threadSleep;
	}

	public Long getThreadSleepSeconds() {
		return threadSleepSeconds;
	}

	public void setThreadSleepSeconds(Long threadSleepSeconds) {
		this.threadSleepSeconds = threadSleepSeconds;
	}

	public byte[] getTocBytes() {
		return tocBytes;
	}

	public void setTocBytes(byte[] tocBytes) {
		this.tocBytes = tocBytes;
	}

	public Long getUpdateIntervalDays() {
		return updateIntervalDays;
	}

	public void setUpdateIntervalDays(Long updateIntervalDays) {
		this.updateIntervalDays = updateIntervalDays;
	}

	/** The user verification requirement of WebAuthn: "required", "preferred" or "discouraged". */
	private String userVerification;

	public String getUserVerification() {
		return userVerification;
	}

	/**
	 * Stores the string as given, with no check against the three WebAuthn values.
	 */
	public void setUserVerification(String userVerification) {
		this.userVerification = userVerification;
	}

	/**
	 * Sets the user verification to "required" (true) or "discouraged" (false).
	 */
	public void setUserVerification(Boolean required) {
		// Example: TRUE gives "required", FALSE gives "discouraged", and null clears the field;
		// "preferred" can only be set through the String overload. Because both overloads take a
		// reference type, a bare null literal argument does not compile without a cast.
		this.userVerification = required == null ? null : (required.booleanValue() ? "required" : "discouraged");
	}
}
