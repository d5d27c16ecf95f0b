package welroren.mobile.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

/**
 * A SecSign ID that is still counted for the licence after its deletion, with the time it was last
 * used.
 */
public class LicenceOldIds extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Date dateLastUsed;
	private Long orgId;
	private String userName;

	private static final String[] attributeNames = {
		"dateLastUsed",
		"orgId",
		"userName"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only userName is checked, at 255 characters. Null passes, and orgId and dateLastUsed are
		// not checked.
		checkMaxLength("userName", userName, 255);
	}

	public Date getDateLastUsed() {
		return dateLastUsed;
	}

	public void setDateLastUsed(Date dateLastUsed) {
		this.dateLastUsed = dateLastUsed;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
