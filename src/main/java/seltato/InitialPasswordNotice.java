/*
 * Immutable holder of the initial password of a new soft key and of the details for the mail that
 * announces it: the recipient address, the owner's name and first name, the certificate profile,
 * the procedure and the organisation id. Every value is fixed in the constructor and none is
 * checked, so any field may be null.
 */
package seltato;

/**
 * The initial password of a newly created soft key and the data of the mail that tells it to the
 * key's owner.
 */
public class InitialPasswordNotice {

	private final String emailAddress;
	private final String initialPassword;
	private final String ownerName;
	private final String ownerFirstName;
	private final String certProfileName;
	private final String procedureName;
	private final Long orgId;

	public InitialPasswordNotice(String emailAddress, String initialPassword, String ownerName, String ownerFirstName, String certProfileName,
			String procedureName, Long orgId) {
		this.emailAddress = emailAddress;
		this.initialPassword = initialPassword;
		this.ownerName = ownerName;
		this.ownerFirstName = ownerFirstName;
		this.certProfileName = certProfileName;
		this.procedureName = procedureName;
		this.orgId = orgId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getInitialPassword() {
		return initialPassword;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getOwnerFirstName() {
		return ownerFirstName;
	}

	public String getCertProfileName() {
		return certProfileName;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public Long getOrgId() {
		return orgId;
	}
}
