/*
 * Stores one IP range, as text, for a user group. validate rejects a missing group id, a missing
 * range, or a range longer than 255 characters.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

@SuppressWarnings("serial")
public class UserGroupIpRange extends Entity {

	private static final long serialVersionUID = 20220421001L;

	private static final String[] attributeNames = { "UserGroupId", "IpRange" };

	/* DB fields */
	private Long userGroupId;
	private String ipRange;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		if (getUserGroupId() == null)
			throw new LookupException(this, "UserGroupId", BoErrorType.MISSING);
		String ipRange = getIpRange();
		if (ipRange == null)
			throw new LookupException(this, "IpRange", BoErrorType.MISSING);
		// A range of exactly 255 characters passes; one of 256 raises TOO_LONG.
		if (ipRange.length() > 255)
			throw new LookupException(this, "IpRange", BoErrorType.TOO_LONG);
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public String getIpRange() {
		return ipRange;
	}

	public void setIpRange(String ipRange) {
		this.ipRange = ipRange;
	}

	/**
	 * The key is the group plus the range text, so ranges of the same group are told apart by
	 * their text.
	 */
	@Override
	public String getKeyAttributes() {
		return "userGroupId,ipRange";
	}

}
