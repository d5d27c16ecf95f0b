package seltato;

/**
 * Request to set the user groups a user is a member of: the groups are given by their names, their
 * IDs or both; the user's memberships become the union of both lists.
 */
public class SecSignIdMemberRequest {

	private Long userIdId;
	private Long orgId;
	private String[] userGroupNames;
	private Long[] userGroupIds;

	public Long getUserIdId() {
		return userIdId;
	}

	/**
	 * Takes a primitive long, so the id cannot be reset to null here; it is null only until first
	 * set.
	 */
	public void setUserIdId(long userIdId) {
		this.userIdId = userIdId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String[] getUserGroupNames() {
		return userGroupNames;
	}

	public void setUserGroupNames(String[] userGroupNames) {
		this.userGroupNames = userGroupNames;
	}

	public Long[] getUserGroupIds() {
		return userGroupIds;
	}

	public void setUserGroupIds(Long[] userGroupIds) {
		this.userGroupIds = userGroupIds;
	}
}
