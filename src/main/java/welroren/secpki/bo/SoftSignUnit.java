/*
 * Holds a signing unit as a stored entity: its key store bytes, certificate, passwords, validity
 * dates, owner and organization ids, and a number of flags. Many accessors are second names for
 * the same field; for example, getKeyStore, getKeyStoreBytes and getPkcs12 all read softkey, so
 * every name of a field has to be treated as one value. Some fields, such as columns,
 * decryptedPkcs12, resultFields and selectedBy, are held on the object but not listed as
 * attributes. name and description are listed with no field here. validate requires orgId and caps
 * each string field at 255 characters.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A soft sign unit: a key and certificate held by the server (a PKCS#12 key store), used to sign or
 * seal for a user or an organization.
 */
public class SoftSignUnit extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Date activationDate;
	/**
	 * Read raw by getActive and getEnabled, and as a primitive by isActive, which treats null as
	 * false.
	 */
	private Boolean active;
	private String alias;
	private String certClass;
	private Long certProfileId;
	/**
	 * Shared with getCertificateBytes and getPkcs12Bytes and their setters, so all three names
	 * read and write this one array.
	 */
	private byte[] certificate;
	/**
	 * Not an attribute and not checked by validate; it is held only on the object.
	 */
	private String[] columns;
	private String commonName;
	private Date creationTime;
	/**
	 * Not listed as an attribute, so unlike softkey it is held on the object but is not one of the
	 * unit's defined attributes.
	 */
	private byte[] decryptedPkcs12;
	private String displayName;
	/**
	 * Also reached through getDownloadTicketId and setDownloadTicketId.
	 */
	private String downloadTicket;
	private String fileBaseName;
	/**
	 * Also reached through getHolder and setHolder.
	 */
	private String holderName;
	private String keyAlgorithm;
	private String keyName;
	private String keyPassword;
	private String keyReference;
	private String label;
	private Date lastDownloadDate;
	private Long orgId;
	private String ownerEmail;
	private Long ownerId;
	/**
	 * Whether this value is stored encrypted is kept apart in passwordEncrypted;
	 * setPassword(String, boolean) sets both in one call.
	 */
	private String password;
	/**
	 * Read only through isPasswordEncrypted, which turns null into false; no getter returns the
	 * raw value.
	 */
	private Boolean passwordEncrypted;
	/**
	 * Read only through isPrivateKeyAlias, which turns null into false.
	 */
	private Boolean privateKeyAlias;
	private String procedureName;
	private Boolean qcLimit;
	/** Whether the password of the unit is still the one it was issued with. */
	private Boolean authPwdIsInitial;
	/**
	 * A unit of the same type, held on the object but not listed as an attribute.
	 */
	private SoftSignUnit resultFields;
	private Boolean sealOnly;
	private Long secPkiServerId;
	private Long secSignIdId;
	/**
	 * Not listed as an attribute.
	 */
	private Long selectedBy;
	/**
	 * Shared with getKeyStore, getKeyStoreBytes and getPkcs12 and their setters, so these four
	 * names read and write one array.
	 */
	private byte[] softkey;
	private String subjectName;
	/**
	 * Also reached through getTechnicalSignUnitId and its setter.
	 */
	private Long unitId;
	private Long unitType;
	private Boolean useSeal;
	private Long userIdId;
	/**
	 * validFrom and validTo are also reached as getValidNotBefore and getValidNotAfter; no check
	 * here keeps validFrom before validTo.
	 */
	private Date validFrom;
	private Date validTo;

	/**
	 * The names defAttributes returns. name and description have no field in this class, and
	 * getName below answers with displayName.
	 */
	private static final String[] attributeNames = {
		"activationDate",
		"active",
		"alias",
		"certClass",
		"certProfileId",
		"certificate",
		"commonName",
		"creationTime",
		"displayName",
		"downloadTicket",
		"fileBaseName",
		"holderName",
		"keyAlgorithm",
		"keyName",
		"keyPassword",
		"keyReference",
		"label",
		"lastDownloadDate",
		"orgId",
		"ownerEmail",
		"ownerId",
		"password",
		"passwordEncrypted",
		"privateKeyAlias",
		"procedureName",
		"qcLimit",
		"sealOnly",
		"secPkiServerId",
		"secSignIdId",
		"softkey",
		"subjectName",
		"unitId",
		"unitType",
		"useSeal",
		"userIdId",
		"validFrom",
		"validTo",
		"name",
		"description",
		"authPwdIsInitial"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// orgId is the one required field, and it is checked before any length.
		checkRequired("orgId", getOrgId());
		// Each string field is passed with a limit of 255; a new string field needs its own line
		// here to get the same check.
		checkMaxLength("alias", alias, 255);
		checkMaxLength("certClass", certClass, 255);
		checkMaxLength("commonName", commonName, 255);
		checkMaxLength("displayName", displayName, 255);
		checkMaxLength("downloadTicket", downloadTicket, 255);
		checkMaxLength("fileBaseName", fileBaseName, 255);
		checkMaxLength("holderName", holderName, 255);
		checkMaxLength("keyAlgorithm", keyAlgorithm, 255);
		checkMaxLength("keyName", keyName, 255);
		checkMaxLength("keyPassword", keyPassword, 255);
		checkMaxLength("keyReference", keyReference, 255);
		checkMaxLength("label", label, 255);
		checkMaxLength("ownerEmail", ownerEmail, 255);
		checkMaxLength("password", password, 255);
		checkMaxLength("procedureName", procedureName, 255);
		checkMaxLength("subjectName", subjectName, 255);
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Boolean getActive() {
		return active;
	}

	/**
	 * Boolean.TRUE.equals gives false for both null and FALSE, so an unset flag reads as inactive.
	 */
	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCertClass() {
		return certClass;
	}

	public void setCertClass(String certClass) {
		this.certClass = certClass;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public String[] getColumns() {
		return columns;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public byte[] getDecryptedPkcs12() {
		return decryptedPkcs12;
	}

	public void setDecryptedPkcs12(byte[] decryptedPkcs12) {
		this.decryptedPkcs12 = decryptedPkcs12;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** The name of the unit is its display name. */
	@Override
	public String getName() {
		// Overrides the base name with displayName, so setting displayName changes what getName
		// returns.
		return displayName;
	}

	public String getDownloadTicket() {
		return downloadTicket;
	}

	public void setDownloadTicket(String downloadTicket) {
		this.downloadTicket = downloadTicket;
	}

	public String getFileBaseName() {
		return fileBaseName;
	}

	public void setFileBaseName(String fileBaseName) {
		this.fileBaseName = fileBaseName;
	}

	public String getHolderName() {
		return holderName;
	}

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm) {
		this.keyAlgorithm = keyAlgorithm;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getKeyReference() {
		return keyReference;
	}

	public void setKeyReference(String keyReference) {
		this.keyReference = keyReference;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Date getLastDownloadDate() {
		return lastDownloadDate;
	}

	public void setLastDownloadDate(Date lastDownloadDate) {
		this.lastDownloadDate = lastDownloadDate;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getOwnerEmail() {
		return ownerEmail;
	}

	public void setOwnerEmail(String ownerEmail) {
		this.ownerEmail = ownerEmail;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPasswordEncrypted() {
		return Boolean.TRUE.equals(passwordEncrypted);
	}

	public void setPasswordEncrypted(Boolean passwordEncrypted) {
		this.passwordEncrypted = passwordEncrypted;
	}

	public boolean isPrivateKeyAlias() {
		return Boolean.TRUE.equals(privateKeyAlias);
	}

	public void setPrivateKeyAlias(Boolean privateKeyAlias) {
		this.privateKeyAlias = privateKeyAlias;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	public Boolean getQcLimit() {
		return qcLimit;
	}

	public void setQcLimit(Boolean qcLimit) {
		this.qcLimit = qcLimit;
	}

	public Boolean getAuthPwdIsInitial() {
		return authPwdIsInitial;
	}

	public void setAuthPwdIsInitial(Boolean authPwdIsInitial) {
		this.authPwdIsInitial = authPwdIsInitial;
	}

	public SoftSignUnit getResultFields() {
		return resultFields;
	}

	public void setResultFields(SoftSignUnit resultFields) {
		this.resultFields = resultFields;
	}

	public Boolean getSealOnly() {
		return sealOnly;
	}

	public void setSealOnly(Boolean sealOnly) {
		this.sealOnly = sealOnly;
	}

	public Long getSecPkiServerId() {
		return secPkiServerId;
	}

	public void setSecPkiServerId(Long secPkiServerId) {
		this.secPkiServerId = secPkiServerId;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Long getSelectedBy() {
		return selectedBy;
	}

	public void setSelectedBy(Long selectedBy) {
		this.selectedBy = selectedBy;
	}

	public byte[] getSoftkey() {
		return softkey;
	}

	public void setSoftkey(byte[] softkey) {
		this.softkey = softkey;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public Long getUnitId() {
		return unitId;
	}

	public void setUnitId(Long unitId) {
		this.unitId = unitId;
	}

	public Long getUnitType() {
		return unitType;
	}

	public void setUnitType(Long unitType) {
		this.unitType = unitType;
	}

	public Boolean getUseSeal() {
		return useSeal;
	}

	public void setUseSeal(Boolean useSeal) {
		this.useSeal = useSeal;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userIdId) {
		this.userIdId = userIdId;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	/**
	 * The same attribute as certificate.
	 */
	public byte[] getCertificateBytes() {
		return certificate;
	}

	public void setCertificateBytes(byte[] certificateBytes) {
		this.certificate = certificateBytes;
	}

	/**
	 * The same attribute as downloadTicket.
	 */
	public String getDownloadTicketId() {
		return downloadTicket;
	}

	public void setDownloadTicketId(String downloadTicketId) {
		this.downloadTicket = downloadTicketId;
	}

	/**
	 * The same attribute as active.
	 */
	public Boolean getEnabled() {
		return active;
	}

	public void setEnabled(Boolean enabled) {
		this.active = enabled;
	}

	/**
	 * The same attribute as holderName.
	 */
	public String getHolder() {
		return holderName;
	}

	public void setHolder(String holder) {
		this.holderName = holder;
	}

	/**
	 * The same attribute as softkey.
	 */
	public byte[] getKeyStore() {
		return softkey;
	}

	public void setKeyStore(byte[] keyStore) {
		this.softkey = keyStore;
	}

	/**
	 * The same attribute as softkey.
	 */
	public byte[] getKeyStoreBytes() {
		return softkey;
	}

	public void setKeyStoreBytes(byte[] keyStoreBytes) {
		this.softkey = keyStoreBytes;
	}

	/**
	 * The same attribute as softkey.
	 */
	public byte[] getPkcs12() {
		return softkey;
	}

	public void setPkcs12(byte[] pkcs12) {
		this.softkey = pkcs12;
	}

	/**
	 * The same attribute as certificate.
	 */
	public byte[] getPkcs12Bytes() {
		return certificate;
	}

	public void setPkcs12Bytes(byte[] pkcs12Bytes) {
		this.certificate = pkcs12Bytes;
	}

	/**
	 * The same attribute as unitId.
	 */
	public Long getTechnicalSignUnitId() {
		return unitId;
	}

	public void setTechnicalSignUnitId(Long technicalSignUnitId) {
		this.unitId = technicalSignUnitId;
	}

	/**
	 * The same attribute as validTo.
	 */
	public Date getValidNotAfter() {
		return validTo;
	}

	public void setValidNotAfter(Date validNotAfter) {
		this.validTo = validNotAfter;
	}

	/**
	 * The same attribute as validFrom.
	 */
	public Date getValidNotBefore() {
		return validFrom;
	}

	public void setValidNotBefore(Date validNotBefore) {
		this.validFrom = validNotBefore;
	}

	/**
	 * Sets the password of the key store and whether it is stored encrypted with the master password.
	 */
	public void setPassword(String password, boolean encrypted) {
		// Sets the password first and the flag second. The boolean is boxed, so the flag is never
		// null after this call.
		setPassword(password);
		setPasswordEncrypted(Boolean.valueOf(encrypted));
	}
	/**
	 * The id of the row; the same as {@link #getId()}.
	 */
	public Long getDatabaseId() {
		// Reads the id kept by the base class, since this class has no id field of its own.
		return getId();
	}
}
