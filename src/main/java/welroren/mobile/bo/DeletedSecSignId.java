/*
 * Record of a deletion kept per organization: a user name hash string with the deletion date and
 * reason. orgId and userNameHash together form the key, and the id is not generated.
 */
package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;

public class DeletedSecSignId extends Entity {

	private static final long serialVersionUID = 20220318001L;

	// organization data
	private Long orgId;
	
	private String userNameHash;
	/**
	 * java.util.Date is mutable and the setter keeps the caller's reference, so changing that Date
	 * object afterwards also changes this record.
	 */
	private Date dateDeleted;
	private String deleteReason;

	private static final String ATTR_NAMES[] = {"orgId", "userNameHash", "dateDeleted", "deleteReason"};
	
	@Override
	public String[] defAttributes() {
		return ATTR_NAMES;
	}
	@Override
	public String defKeys() {
		return "orgId,userNameHash";
	}
	@Override
	public boolean isIdGenerated() {
		return false;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUserNameHash() {
		return userNameHash;
	}

	public void setUserNameHash(String userNameHash) {
		this.userNameHash = userNameHash;
	}

	public Date getDateDeleted() {
		return dateDeleted;
	}

	public void setDateDeleted(Date dateDeleted) {
		this.dateDeleted = dateDeleted;
	}

	public String getDeleteReason() {
		return deleteReason;
	}

	public void setDeleteReason(String deleteReason) {
		this.deleteReason = deleteReason;
	}

}
