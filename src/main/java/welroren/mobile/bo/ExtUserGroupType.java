/*
 * Describes one external user group type as a Long typeId plus a description; validate requires
 * the description, which comes through the inherited getDescription, and bounds it at 255
 * characters.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A type of external user group (LDAP, OIDC).
 */
public class ExtUserGroupType extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long typeId;

	private static final String[] attributeNames = {
		"typeId",
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkRequired("description", getDescription());
		checkMaxLength("description", getDescription(), 255);
	}

	public Long getTypeId() {
		return typeId;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}
}
