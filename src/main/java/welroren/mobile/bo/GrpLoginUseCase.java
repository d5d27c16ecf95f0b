/*
 * Lookup row for a group login use case, carrying only description; its entity id is what
 * GrpLoginSetting stores in grpLoginUseCaseId.
 */
package welroren.mobile.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A use case of group logins (the kind of login a group login setting is for).
 */
public class GrpLoginUseCase extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private GrpLoginUseCase selectColumns;

	private static final String[] attributeNames = {
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Unlike GenUserGroupType, this class runs no required or length check on description.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public GrpLoginUseCase getSelectColumns() {
		return selectColumns;
	}

	public void setSelectColumns(GrpLoginUseCase selectColumns) {
		this.selectColumns = selectColumns;
		setSelectListPattern(selectColumns);
	}

	/**
	 * Alias of getId; this class has no separate field for it.
	 */
	public Long getGrpLoginUseCaseId() {
		return getId();
	}

	public void setGrpLoginUseCaseId(Long grpLoginUseCaseId) {
		setId(grpLoginUseCaseId);
	}
}
