/*
 * Holds one link row between a registration authority and a generic user group as a seltato
 * Entity. defAttributes reports four attribute names and validate checks nothing. The object can
 * also carry another instance of itself as a select-column pattern.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A user group a registration authority may issue certificates for.
 */
public class RegAuthForUsrGrp extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private Long entityId;
	private Long genericUserGroupId;
	private String modelName;
	private Long regAuthId;
	/**
	 * registAuthId and regAuthId are separate fields with their own accessors, so setting one
	 * leaves the other unchanged.
	 */
	private Long registAuthId;
	private RegAuthForUsrGrp selectColumns;

	/**
	 * modelName and selectColumns are kept in fields but are not among the names defAttributes
	 * returns.
	 */
	private static final String[] attributeNames = {
		"entityId",
		"genericUserGroupId",
		"regAuthId",
		"registAuthId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The body is empty, so this override checks no value and throws no LookupException itself.
	 */
	@Override
	public void validate() throws LookupException {
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public Long getRegAuthId() {
		return regAuthId;
	}

	public void setRegAuthId(Long regAuthId) {
		this.regAuthId = regAuthId;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public RegAuthForUsrGrp getSelectColumns() {
		return selectColumns;
	}

	/**
	 * Keeps the pattern and also hands the same object, null included, to the inherited
	 * setSelectListPattern.
	 */
	public void setSelectColumns(RegAuthForUsrGrp selectColumns) {
		this.selectColumns = selectColumns;
		setSelectListPattern(selectColumns);
	}
}
