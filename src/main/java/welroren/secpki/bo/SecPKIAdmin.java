/*
 * Links an organization and a user group by id, together with a check type and a status code, as a
 * stored entity whose four fields are all listed as attributes.
 */
package welroren.secpki.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * An admin group of an organization for the SecPKI server and what it may do.
 */
public class SecPKIAdmin extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Numeric codes held as Long; their meanings are not defined in this class.
	 */
	private Long checkType;
	private Long orgId;
	private Long status;
	private Long userGroupId;

	private static final String[] attributeNames = {
		"checkType",
		"orgId",
		"status",
		"userGroupId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Empty, so any combination of values, null included, passes validation.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Long getCheckType() {
		return checkType;
	}

	public void setCheckType(Long checkType) {
		this.checkType = checkType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}
}
