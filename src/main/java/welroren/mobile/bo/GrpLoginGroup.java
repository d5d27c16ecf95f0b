/*
 * Links one generic user group to one group login setting by their ids. GenericUserGroup and
 * GrpLoginSetting both return their own entity id as that id. validate checks nothing, so either
 * id may be null.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A user group a group login setting applies to.
 */
public class GrpLoginGroup extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long genericUserGroupId;
	private Long grpLoginSettingId;
	/**
	 * Not in the attribute list; setSelectColumns stores it and also passes the same object to
	 * setSelectListPattern.
	 */
	private GrpLoginGroup selectColumns;

	private static final String[] attributeNames = {
		"genericUserGroupId",
		"grpLoginSettingId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getGrpLoginSettingId() {
		return grpLoginSettingId;
	}

	public void setGrpLoginSettingId(Long grpLoginSettingId) {
		this.grpLoginSettingId = grpLoginSettingId;
	}

	public GrpLoginGroup getSelectColumns() {
		return selectColumns;
	}

	public void setSelectColumns(GrpLoginGroup selectColumns) {
		this.selectColumns = selectColumns;
		setSelectListPattern(selectColumns);
	}
}
