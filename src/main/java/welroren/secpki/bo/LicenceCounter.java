/*
 * Holds one organization's usage counts as 23 Long counters plus a lastResetDate, each with a
 * plain getter and setter, on top of Entity. defAttributes lists all 24 fields, and validate
 * checks nothing, so null, zero and negative counts are all accepted. Nothing in this class
 * increments a counter or resets it; values change only through the setters.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * The counters of licensed operations (signatures, seals, logins, identifications) of an organization
 * since the last reset.
 */
public class LicenceCounter extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * The counters are Long wrappers, so an unset counter is null rather than 0; an expression
	 * such as getSmsCount() + 1 unboxes it and throws NullPointerException until a value has been
	 * set.
	 */
	private Long advancedRemoteSignatures;
	private Long advancedSealSignatures;
	private Long advancedSignatureCreations;
	private Long eIdIdentifications;
	private Long emailSignatureVerifications;
	private Long fidoLogIns;
	/**
	 * The only field that is not a counter; a mutable Date held by reference and shared with
	 * whoever set it or got it.
	 */
	private Date lastResetDate;
	private Long mailOtpLogIns;
	private Long passwordLogIns;
	private Long qualifiedRemoteSealSignatures;
	private Long qualifiedRemoteSignatures;
	private Long qualifiedSealIdSignatures;
	private Long qualifiedSealSignatures;
	private Long qualifiedSignatureVerifications;
	private Long qualifiedSignatures;
	private Long remoteIdentifications;
	private Long remoteSealVerifications;
	private Long secSignIdLogIns;
	private Long signatureVerifications;
	private Long signedPagesVerifications;
	private Long simpleRemoteSignatures;
	private Long simpleSignatureCreations;
	private Long smsCount;
	private Long totpLogIns;

	/**
	 * Names exactly the 24 declared fields, in the same case-sensitive alphabetical order. A field
	 * added without an entry here is left out of what defAttributes reports.
	 */
	private static final String[] attributeNames = {
		"advancedRemoteSignatures",
		"advancedSealSignatures",
		"advancedSignatureCreations",
		"eIdIdentifications",
		"emailSignatureVerifications",
		"fidoLogIns",
		"lastResetDate",
		"mailOtpLogIns",
		"passwordLogIns",
		"qualifiedRemoteSealSignatures",
		"qualifiedRemoteSignatures",
		"qualifiedSealIdSignatures",
		"qualifiedSealSignatures",
		"qualifiedSignatureVerifications",
		"qualifiedSignatures",
		"remoteIdentifications",
		"remoteSealVerifications",
		"secSignIdLogIns",
		"signatureVerifications",
		"signedPagesVerifications",
		"simpleRemoteSignatures",
		"simpleSignatureCreations",
		"smsCount",
		"totpLogIns"
	};

	/**
	 * Returns the shared static array itself, which is the same object for every instance.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Empty: counters may be null or negative, and lastResetDate may hold any date.
	 */
	@Override
	public void validate() throws LookupException {
	}

	/**
	 * Returns the stored Long unchanged; null means the counter was never set, not that it is
	 * zero.
	 */
	public Long getAdvancedRemoteSignatures() {
		return advancedRemoteSignatures;
	}

	public void setAdvancedRemoteSignatures(Long advancedRemoteSignatures) {
		this.advancedRemoteSignatures = advancedRemoteSignatures;
	}

	public Long getAdvancedSealSignatures() {
		return advancedSealSignatures;
	}

	public void setAdvancedSealSignatures(Long advancedSealSignatures) {
		this.advancedSealSignatures = advancedSealSignatures;
	}

	public Long getAdvancedSignatureCreations() {
		return advancedSignatureCreations;
	}

	public void setAdvancedSignatureCreations(Long advancedSignatureCreations) {
		this.advancedSignatureCreations = advancedSignatureCreations;
	}

	/**
	 * The accessor names capitalize the E of eIdIdentifications, while attributeNames keeps the
	 * lower-case field name.
	 */
	public Long getEIdIdentifications() {
		return eIdIdentifications;
	}

	public void setEIdIdentifications(Long eIdIdentifications) {
		this.eIdIdentifications = eIdIdentifications;
	}

	public Long getEmailSignatureVerifications() {
		return emailSignatureVerifications;
	}

	public void setEmailSignatureVerifications(Long emailSignatureVerifications) {
		this.emailSignatureVerifications = emailSignatureVerifications;
	}

	public Long getFidoLogIns() {
		return fidoLogIns;
	}

	public void setFidoLogIns(Long fidoLogIns) {
		this.fidoLogIns = fidoLogIns;
	}

	/**
	 * Returns the same Date instance, so calling setTime on it also alters this counter's reset
	 * date.
	 */
	public Date getLastResetDate() {
		return lastResetDate;
	}

	/**
	 * Stores the reference it is given, without copying; null is accepted.
	 */
	public void setLastResetDate(Date lastResetDate) {
		this.lastResetDate = lastResetDate;
	}

	public Long getMailOtpLogIns() {
		return mailOtpLogIns;
	}

	public void setMailOtpLogIns(Long mailOtpLogIns) {
		this.mailOtpLogIns = mailOtpLogIns;
	}

	public Long getPasswordLogIns() {
		return passwordLogIns;
	}

	public void setPasswordLogIns(Long passwordLogIns) {
		this.passwordLogIns = passwordLogIns;
	}

	public Long getQualifiedRemoteSealSignatures() {
		return qualifiedRemoteSealSignatures;
	}

	public void setQualifiedRemoteSealSignatures(Long qualifiedRemoteSealSignatures) {
		this.qualifiedRemoteSealSignatures = qualifiedRemoteSealSignatures;
	}

	public Long getQualifiedRemoteSignatures() {
		return qualifiedRemoteSignatures;
	}

	public void setQualifiedRemoteSignatures(Long qualifiedRemoteSignatures) {
		this.qualifiedRemoteSignatures = qualifiedRemoteSignatures;
	}

	public Long getQualifiedSealIdSignatures() {
		return qualifiedSealIdSignatures;
	}

	public void setQualifiedSealIdSignatures(Long qualifiedSealIdSignatures) {
		this.qualifiedSealIdSignatures = qualifiedSealIdSignatures;
	}

	public Long getQualifiedSealSignatures() {
		return qualifiedSealSignatures;
	}

	public void setQualifiedSealSignatures(Long qualifiedSealSignatures) {
		this.qualifiedSealSignatures = qualifiedSealSignatures;
	}

	public Long getQualifiedSignatureVerifications() {
		return qualifiedSignatureVerifications;
	}

	public void setQualifiedSignatureVerifications(Long qualifiedSignatureVerifications) {
		this.qualifiedSignatureVerifications = qualifiedSignatureVerifications;
	}

	public Long getQualifiedSignatures() {
		return qualifiedSignatures;
	}

	public void setQualifiedSignatures(Long qualifiedSignatures) {
		this.qualifiedSignatures = qualifiedSignatures;
	}

	public Long getRemoteIdentifications() {
		return remoteIdentifications;
	}

	public void setRemoteIdentifications(Long remoteIdentifications) {
		this.remoteIdentifications = remoteIdentifications;
	}

	public Long getRemoteSealVerifications() {
		return remoteSealVerifications;
	}

	public void setRemoteSealVerifications(Long remoteSealVerifications) {
		this.remoteSealVerifications = remoteSealVerifications;
	}

	public Long getSecSignIdLogIns() {
		return secSignIdLogIns;
	}

	public void setSecSignIdLogIns(Long secSignIdLogIns) {
		this.secSignIdLogIns = secSignIdLogIns;
	}

	public Long getSignatureVerifications() {
		return signatureVerifications;
	}

	public void setSignatureVerifications(Long signatureVerifications) {
		this.signatureVerifications = signatureVerifications;
	}

	public Long getSignedPagesVerifications() {
		return signedPagesVerifications;
	}

	public void setSignedPagesVerifications(Long signedPagesVerifications) {
		this.signedPagesVerifications = signedPagesVerifications;
	}

	public Long getSimpleRemoteSignatures() {
		return simpleRemoteSignatures;
	}

	public void setSimpleRemoteSignatures(Long simpleRemoteSignatures) {
		this.simpleRemoteSignatures = simpleRemoteSignatures;
	}

	public Long getSimpleSignatureCreations() {
		return simpleSignatureCreations;
	}

	public void setSimpleSignatureCreations(Long simpleSignatureCreations) {
		this.simpleSignatureCreations = simpleSignatureCreations;
	}

	public Long getSmsCount() {
		return smsCount;
	}

	/**
	 * Like every setter here, stores the value as given, with no check that it is not lower than
	 * the earlier value.
	 */
	public void setSmsCount(Long smsCount) {
		this.smsCount = smsCount;
	}

	/**
	 * Like every getter in this class, applies no default and does no arithmetic, returning
	 * exactly what the setter stored.
	 */
	public Long getTotpLogIns() {
		return totpLogIns;
	}

	public void setTotpLogIns(Long totpLogIns) {
		this.totpLogIns = totpLogIns;
	}
}
