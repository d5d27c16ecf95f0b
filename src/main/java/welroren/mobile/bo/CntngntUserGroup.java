/*
 * Holds one pairing of a cntngntUserTypeId with a groupName on the seltato Entity base. Both
 * attributes together are declared as the key, the id is not generated, and instances are marked
 * not cacheable.
 */
package welroren.mobile.bo;

import seltato.Entity;

public class CntngntUserGroup extends Entity {

	private static final long serialVersionUID = 20250715001L;

	private Long cntngntUserTypeId;
	private String groupName;

	private static final String ATTR_NAMES[] = {"cntngntUserTypeId", "groupName"};
	
	@Override
	public String[] defAttributes() {
		return ATTR_NAMES;
	}
	@Override
	public String defKeys() {
		// Comma-separated with no spaces; each name must match its ATTR_NAMES spelling exactly.
		return "cntngntUserTypeId,groupName";
	}
	@Override
	public boolean isIdGenerated() {
		return false;
	}
	@Override
	public boolean isCacheable() {
		return false;
	}

	public void setCntngntUserTypeId(Long cntngntUserTypeId) {
		this.cntngntUserTypeId = cntngntUserTypeId;
	}

	public Long getCntngntUserTypeId() {
		return cntngntUserTypeId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
