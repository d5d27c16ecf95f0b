/*
 * Holds the outcome of checking one certificate as plain fields with getters and setters, on top
 * of Entity. defAttributes hands out a fixed list of attribute names, and validate caps the
 * free-text fields at 255 characters. Three fields sit outside that list: liabilityLimits,
 * signatureRect and signingTime. Every flag is kept as a Boolean that stays null until set; all of
 * them except liabilityIsLimited are read through is-getters that turn null into false, while
 * liabilityIsLimited passes its null on through a Boolean getter.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * The result of the check of one certificate (chain, revocation status, qualification) in a
 * verification.
 */
public class CertificateCheckResult extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Each Boolean flag starts as null; its is-getter reads null as false, so to callers an unset
	 * flag and an explicit FALSE look the same.
	 */
	private Boolean certChainFoundInSig;
	private Long certStatChkTypeId;
	private String certStatusCheckMsg;
	/**
	 * Raw certificate bytes; the setter stores and the getter returns the same array, so a caller
	 * that changes its contents changes this result too.
	 */
	private byte[] certificate;
	private Date crlImportDate;
	/**
	 * Both CRL update values are held as text, unlike the Date in crlImportDate, so validate caps
	 * them at 255 characters like the other strings.
	 */
	private String crlNextUpdate;
	private String crlThisUpdate;
	private Boolean eidasTrustedListUsed;
	private String issuer;
	private Boolean liabilityIsLimited;
	/**
	 * Not in attributeNames, unlike liabilityIsLimited, and validate does not check it.
	 */
	private String[] liabilityLimits;
	private Boolean ocspRespFromSigUsed;
	private Long pKIUserId;
	private Integer pageIndex;
	private Integer pdfDocumentVersion;
	private Boolean privKeyInQualifiedSignatureCreationDevice;
	private Boolean qualified;
	private Boolean qualifiedZertES;
	private Boolean refersToAllDocVersions;
	private Boolean seal;
	private String serialNumber;
	/**
	 * Also absent from attributeNames; the setter's comment gives the meaning of null.
	 */
	private float[] signatureRect;
	private String signersName;
	private String subject;
	private Boolean timestampOnly;
	private Date validNotAfter;
	private Date validNotBefore;
	private String verificationReport;
	private Boolean visibleContentChanged;

	/**
	 * Names returned by defAttributes, in the same case-sensitive alphabetical order as the
	 * fields. This one static array is shared by all instances and returned without copying, so
	 * callers must not change its contents.
	 */
	private static final String[] attributeNames = {
		"certChainFoundInSig",
		"certStatChkTypeId",
		"certStatusCheckMsg",
		"certificate",
		"crlImportDate",
		"crlNextUpdate",
		"crlThisUpdate",
		"eidasTrustedListUsed",
		"issuer",
		"liabilityIsLimited",
		"ocspRespFromSigUsed",
		"pKIUserId",
		"pageIndex",
		"pdfDocumentVersion",
		"privKeyInQualifiedSignatureCreationDevice",
		"qualified",
		"qualifiedZertES",
		"refersToAllDocVersions",
		"seal",
		"serialNumber",
		"signersName",
		"subject",
		"timestampOnly",
		"validNotAfter",
		"validNotBefore",
		"verificationReport",
		"visibleContentChanged"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only the eight String fields are bounded; arrays, dates, numbers and flags pass validate
		// unchecked.
		checkMaxLength("certStatusCheckMsg", certStatusCheckMsg, 255);
		checkMaxLength("crlNextUpdate", crlNextUpdate, 255);
		checkMaxLength("crlThisUpdate", crlThisUpdate, 255);
		checkMaxLength("issuer", issuer, 255);
		checkMaxLength("serialNumber", serialNumber, 255);
		checkMaxLength("signersName", signersName, 255);
		checkMaxLength("subject", subject, 255);
		checkMaxLength("verificationReport", verificationReport, 255);
	}

	/**
	 * Boolean.TRUE.equals gives true only for TRUE, so null gives false here instead of the
	 * NullPointerException that unboxing would throw.
	 */
	public boolean isCertChainFoundInSig() {
		return Boolean.TRUE.equals(certChainFoundInSig);
	}

	public void setCertChainFoundInSig(Boolean certChainFoundInSig) {
		this.certChainFoundInSig = certChainFoundInSig;
	}

	public Long getCertStatChkTypeId() {
		return certStatChkTypeId;
	}

	public void setCertStatChkTypeId(Long certStatChkTypeId) {
		this.certStatChkTypeId = certStatChkTypeId;
	}

	public String getCertStatusCheckMsg() {
		return certStatusCheckMsg;
	}

	public void setCertStatusCheckMsg(String certStatusCheckMsg) {
		this.certStatusCheckMsg = certStatusCheckMsg;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public Date getCrlImportDate() {
		return crlImportDate;
	}

	public void setCrlImportDate(Date crlImportDate) {
		this.crlImportDate = crlImportDate;
	}

	public String getCrlNextUpdate() {
		return crlNextUpdate;
	}

	public void setCrlNextUpdate(String crlNextUpdate) {
		this.crlNextUpdate = crlNextUpdate;
	}

	public String getCrlThisUpdate() {
		return crlThisUpdate;
	}

	public void setCrlThisUpdate(String crlThisUpdate) {
		this.crlThisUpdate = crlThisUpdate;
	}

	public boolean isEidasTrustedListUsed() {
		return Boolean.TRUE.equals(eidasTrustedListUsed);
	}

	public void setEidasTrustedListUsed(Boolean eidasTrustedListUsed) {
		this.eidasTrustedListUsed = eidasTrustedListUsed;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * Unlike the other flags, this returns the Boolean itself, so a null meaning not set reaches
	 * the caller and must be tested for before unboxing.
	 */
	public Boolean getLiabilityIsLimited() {
		return liabilityIsLimited;
	}

	public void setLiabilityIsLimited(Boolean liabilityIsLimited) {
		this.liabilityIsLimited = liabilityIsLimited;
	}

	public String[] getLiabilityLimits() {
		return liabilityLimits;
	}

	public void setLiabilityLimits(String[] liabilityLimits) {
		this.liabilityLimits = liabilityLimits;
	}

	public boolean isOcspRespFromSigUsed() {
		return Boolean.TRUE.equals(ocspRespFromSigUsed);
	}

	public void setOcspRespFromSigUsed(Boolean ocspRespFromSigUsed) {
		this.ocspRespFromSigUsed = ocspRespFromSigUsed;
	}

	/**
	 * This getter and the other wrapper-typed getters below return null when the value was never
	 * set.
	 */
	public Long getPKIUserId() {
		return pKIUserId;
	}

	public void setPKIUserId(Long pKIUserId) {
		this.pKIUserId = pKIUserId;
	}

	/**
	 * May be null as well as -1, since the field is an Integer wrapper.
	 */
	public Integer getPageIndex() {
		return pageIndex;
	}

	/** The 0-based page of the visible signature, -1 if unknown. */
	public void setPageIndex(Integer pageIndex) {
		this.pageIndex = pageIndex;
	}

	public boolean isRefersToAllDocVersions() {
		return Boolean.TRUE.equals(refersToAllDocVersions);
	}

	/** Whether the signature covers the whole document, with no update after it. */
	public void setRefersToAllDocVersions(Boolean refersToAllDocVersions) {
		this.refersToAllDocVersions = refersToAllDocVersions;
	}

	/**
	 * Returns the stored array itself, not a copy; null is a valid value, as the setter's comment
	 * explains.
	 */
	public float[] getSignatureRect() {
		return signatureRect;
	}

	/** The rectangle of the visible signature on its page, null if invisible. */
	public void setSignatureRect(float[] signatureRect) {
		this.signatureRect = signatureRect;
	}

	public boolean isTimestampOnly() {
		return Boolean.TRUE.equals(timestampOnly);
	}

	/** Whether the signature is a document time stamp only. */
	public void setTimestampOnly(Boolean timestampOnly) {
		this.timestampOnly = timestampOnly;
	}

	public Integer getPdfDocumentVersion() {
		return pdfDocumentVersion;
	}

	public void setPdfDocumentVersion(Integer pdfDocumentVersion) {
		this.pdfDocumentVersion = pdfDocumentVersion;
	}

	public boolean isPrivKeyInQualifiedSignatureCreationDevice() {
		return Boolean.TRUE.equals(privKeyInQualifiedSignatureCreationDevice);
	}

	public void setPrivKeyInQualifiedSignatureCreationDevice(Boolean privKeyInQualifiedSignatureCreationDevice) {
		this.privKeyInQualifiedSignatureCreationDevice = privKeyInQualifiedSignatureCreationDevice;
	}

	public boolean isQualified() {
		return Boolean.TRUE.equals(qualified);
	}

	public void setQualified(Boolean qualified) {
		this.qualified = qualified;
	}

	public boolean isQualifiedZertES() {
		return Boolean.TRUE.equals(qualifiedZertES);
	}

	public void setQualifiedZertES(Boolean qualifiedZertES) {
		this.qualifiedZertES = qualifiedZertES;
	}

	public boolean isSeal() {
		return Boolean.TRUE.equals(seal);
	}

	public void setSeal(Boolean seal) {
		this.seal = seal;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSignersName() {
		return signersName;
	}

	public void setSignersName(String signersName) {
		this.signersName = signersName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Nothing in this class orders validNotBefore against validNotAfter, and either may be null.
	 */
	public Date getValidNotAfter() {
		return validNotAfter;
	}

	public void setValidNotAfter(Date validNotAfter) {
		this.validNotAfter = validNotAfter;
	}

	public Date getValidNotBefore() {
		return validNotBefore;
	}

	public void setValidNotBefore(Date validNotBefore) {
		this.validNotBefore = validNotBefore;
	}

	public String getVerificationReport() {
		return verificationReport;
	}

	public void setVerificationReport(String verificationReport) {
		this.verificationReport = verificationReport;
	}

	public boolean isVisibleContentChanged() {
		return Boolean.TRUE.equals(visibleContentChanged);
	}

	public void setVisibleContentChanged(Boolean visibleContentChanged) {
		this.visibleContentChanged = visibleContentChanged;
	}

	/** When the signature was made, as the signature states it; not stored. */
	private Date signingTime;

	/**
	 * Returns the same Date object it was given, so calling setTime on it also changes this
	 * result.
	 */
	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}
}
