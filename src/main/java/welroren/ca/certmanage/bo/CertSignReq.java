/*
 * Holds one certificate signing request as an Entity: the raw request bytes, the certificate
 * profile it targets, the submitter's details, dates, and reason data. defAttributes gives the
 * framework a fixed list of fourteen attribute names, one for each field. validate checks only the
 * three free-text strings against a 255-character limit and accepts every other field as set. The
 * accessors are plain get/set pairs, except that forTsp reads back as a primitive boolean.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A certificate signing request waiting to be approved, with the certificate profile it is for.
 */
public class CertSignReq extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long certProfileId;
	private byte[] csr;
	private byte[] csrData;
	private Boolean forTsp;
	private Date notGreaterThan;
	private Boolean overridden;
	private String procedureName;
	private byte[] reason;
	private Date requestDate;
	private String softKeyOptions;
	private String submitterEmail;
	private Long submitterUserId;
	private Date validNotBefore;
	private byte[] violationReasons;

	/**
	 * Each entry matches a field name exactly, fourteen in all. A new field is only listed as an
	 * attribute once its name is added here.
	 */
	private static final String[] attributeNames = {
		"certProfileId",
		"csr",
		"csrData",
		"forTsp",
		"notGreaterThan",
		"overridden",
		"procedureName",
		"reason",
		"requestDate",
		"softKeyOptions",
		"submitterEmail",
		"submitterUserId",
		"validNotBefore",
		"violationReasons"
	};

	@Override
	public String[] defAttributes() {
		// Returns the shared static array itself, not a copy, so callers must not write into it,
		// or every instance would see the change.
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only the String fields are length-checked. Byte arrays, dates, ids and flags pass
		// validate whatever their value, including null.
		checkMaxLength("procedureName", procedureName, 255);
		checkMaxLength("softKeyOptions", softKeyOptions, 255);
		checkMaxLength("submitterEmail", submitterEmail, 255);
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public byte[] getCsr() {
		return csr;
	}

	public void setCsr(byte[] csr) {
		this.csr = csr;
	}

	public byte[] getCsrData() {
		return csrData;
	}

	public void setCsrData(byte[] csrData) {
		this.csrData = csrData;
	}

	public boolean isForTsp() {
		// Null counts as false, and only a stored Boolean.TRUE yields true, so a request whose
		// forTsp was never set reads as false. By contrast, getOverridden returns the raw Boolean,
		// which may be null.
		return Boolean.TRUE.equals(forTsp);
	}

	public void setForTsp(Boolean forTsp) {
		this.forTsp = forTsp;
	}

	public Date getNotGreaterThan() {
		return notGreaterThan;
	}

	public void setNotGreaterThan(Date notGreaterThan) {
		this.notGreaterThan = notGreaterThan;
	}

	public Boolean getOverridden() {
		return overridden;
	}

	public void setOverridden(Boolean overridden) {
		this.overridden = overridden;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}

	public byte[] getReason() {
		return reason;
	}

	public void setReason(byte[] reason) {
		this.reason = reason;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public String getSoftKeyOptions() {
		return softKeyOptions;
	}

	public void setSoftKeyOptions(String softKeyOptions) {
		this.softKeyOptions = softKeyOptions;
	}

	public String getSubmitterEmail() {
		return submitterEmail;
	}

	public void setSubmitterEmail(String submitterEmail) {
		this.submitterEmail = submitterEmail;
	}

	public Long getSubmitterUserId() {
		return submitterUserId;
	}

	public void setSubmitterUserId(Long submitterUserId) {
		this.submitterUserId = submitterUserId;
	}

	public Date getValidNotBefore() {
		return validNotBefore;
	}

	public void setValidNotBefore(Date validNotBefore) {
		this.validNotBefore = validNotBefore;
	}

	public byte[] getViolationReasons() {
		return violationReasons;
	}

	public void setViolationReasons(byte[] violationReasons) {
		this.violationReasons = violationReasons;
	}
}
