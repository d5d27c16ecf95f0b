/*
 * Stores a certificate collected for an owner email within an organization, with its validity
 * dates and an active flag. validate runs the inherited checks and then this class's own. The
 * certificate bytes and dates are not checked.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

public class CollectedCert extends Entity {

	private static final long serialVersionUID = 20250207002L;

	/**
	 * Trailing comments number the positions (1, 5, 10); dateChanged, dateCreated, modifiedBy and
	 * createdBy have no fields in this class.
	 */
	private static final String[] attributeNames = {
			"orgId",			// 1
			"certOwnerEmail",
			"cert",
			"validNotBefore",
			"validNotAfter",	// 5
			"dateChanged",
			"dateCreated",
			"modifiedBy",
			"createdBy",
			"active",			// 10
	};

	private Long orgId;
	private String certOwnerEmail;
	private byte[] cert;
	private Date validNotBefore;
	private Date validNotAfter;
	private Boolean active;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Superclass checks run first. orgId and active must be non-null, and certOwnerEmail goes
	 * through checkRequiredLength with a limit of 255. cert and both dates are not checked.
	 */
	@Override
	public void validate() throws LookupException {
		super.validate();
		this.checkNotNull("orgId", this.getOrgId());
		this.checkRequiredLength("certOwnerEmail", this.getCertOwnerEmail(), 255);
		this.checkNotNull("active", this.getActive());
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getCertOwnerEmail() {
		return certOwnerEmail;
	}

	public void setCertOwnerEmail(String certOwnerEmail) {
		this.certOwnerEmail = certOwnerEmail;
	}

	/**
	 * Returns the stored array itself, so a caller's changes reach the object.
	 */
	public byte[] getCert() {
		return cert;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

	public void setValidNotBefore(Date validNotBefore) {
		this.validNotBefore = validNotBefore;
	}

	public Date getValidNotBefore() {
		return validNotBefore;
	}

	public void setValidNotAfter(Date validNotAfter) {
		this.validNotAfter = validNotAfter;
	}

	public Date getValidNotAfter() {
		return validNotAfter;
	}

	public Boolean getActive() {
		return this.active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}
}
