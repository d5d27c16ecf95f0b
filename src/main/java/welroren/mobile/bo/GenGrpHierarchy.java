/*
 * Holds three Long ids relating user groups, named child, generic user group and parent group,
 * each read and written one to one by its getter and setter.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The parent of a user group in the group hierarchy.
 */
public class GenGrpHierarchy extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long childId;
	private Long genericUserGroupId;
	private Long parentGroupId;

	/**
	 * parentId has no field or accessor in this class, unlike the other three names.
	 */
	private static final String[] attributeNames = {
		"childId",
		"genericUserGroupId",
		"parentGroupId",
		"parentId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Empty, so any combination of ids, including all null, passes validation here.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Long getChildId() {
		return childId;
	}

	public void setChildId(Long childId) {
		this.childId = childId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getParentGroupId() {
		return parentGroupId;
	}

	public void setParentGroupId(Long parentGroupId) {
		this.parentGroupId = parentGroupId;
	}
}
