/*
 * Represents a group login setting bound to one use case through grpLoginUseCaseId, the id that
 * GrpLoginUseCase returns from getGrpLoginUseCaseId. Its own entity id also serves as
 * grpLoginSettingId, the value that GrpLoginGroup and GrpLoginMethod rows carry to point back to
 * it.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A group login setting: the login methods the user groups of a login use case may use.
 */
public class GrpLoginSetting extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long grpLoginUseCaseId;
	private GrpLoginSetting selectColumns;

	private static final String[] attributeNames = {
		"grpLoginUseCaseId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public Long getGrpLoginUseCaseId() {
		return grpLoginUseCaseId;
	}

	public void setGrpLoginUseCaseId(Long grpLoginUseCaseId) {
		this.grpLoginUseCaseId = grpLoginUseCaseId;
	}

	public GrpLoginSetting getSelectColumns() {
		return selectColumns;
	}

	public void setSelectColumns(GrpLoginSetting selectColumns) {
		this.selectColumns = selectColumns;
		setSelectListPattern(selectColumns);
	}

	/**
	 * Alias of the entity id: reads and writes go through getId and setId, so there is no separate
	 * field to keep in step.
	 */
	public Long getGrpLoginSettingId() {
		return getId();
	}

	public void setGrpLoginSettingId(Long grpLoginSettingId) {
		setId(grpLoginSettingId);
	}
}
