/*
 * Pairs a certificate profile id with a registration authority id, and these two are the only
 * listed attributes. Three self-typed fields (selectColumns, selectPattern and subPattern) and the
 * nestedSelectTableName string hold settings for inherited Entity methods. The setters for
 * selectColumns and subPattern both feed setSelectListPattern, and setNestedSelectTableName feeds
 * setTableNameForNestedSelect. selectPattern is only stored.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A certificate profile a registration authority may issue.
 */
public class RegAuthCrtProf extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String boClassName;
	private Long certProfileId;
	private String modelName;
	private String nestedSelectTableName;
	private Long registAuthId;
	private RegAuthCrtProf selectColumns;
	private RegAuthCrtProf selectPattern;
	private RegAuthCrtProf subPattern;

	private static final String[] attributeNames = {
		"certProfileId",
		"registAuthId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}

	public String getBoClassName() {
		return boClassName;
	}

	public void setBoClassName(String boClassName) {
		this.boClassName = boClassName;
	}

	public Long getCertProfileId() {
		return certProfileId;
	}

	public void setCertProfileId(Long certProfileId) {
		this.certProfileId = certProfileId;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getNestedSelectTableName() {
		return nestedSelectTableName;
	}

	public void setNestedSelectTableName(String nestedSelectTableName) {
		this.nestedSelectTableName = nestedSelectTableName;
		// Keeps the field and the inherited nested-select table name equal. Assigning the field
		// any other way would let them drift apart.
		setTableNameForNestedSelect(nestedSelectTableName);
	}

	/** The same attribute as registAuthId, the column the profile queries name. */
	public Long getRegAuthId() {
		return registAuthId;
	}

	/** The same attribute as registAuthId. */
	public void setRegAuthId(Long regAuthId) {
		this.registAuthId = regAuthId;
	}

	public Long getRegistAuthId() {
		return registAuthId;
	}

	public void setRegistAuthId(Long registAuthId) {
		this.registAuthId = registAuthId;
	}

	public RegAuthCrtProf getSelectColumns() {
		return selectColumns;
	}

	public void setSelectColumns(RegAuthCrtProf selectColumns) {
		this.selectColumns = selectColumns;
		setSelectListPattern(selectColumns);
	}

	public RegAuthCrtProf getSelectPattern() {
		return selectPattern;
	}

	public void setSelectPattern(RegAuthCrtProf selectPattern) {
		// Unlike the setters for selectColumns and subPattern, this one only stores the value and
		// calls no inherited method.
		this.selectPattern = selectPattern;
	}

	public RegAuthCrtProf getSubPattern() {
		return subPattern;
	}

	public void setSubPattern(RegAuthCrtProf subPattern) {
		this.subPattern = subPattern;
		// selectColumns and subPattern feed the same inherited setter, so the later call wins. For
		// example, setSelectColumns(a) followed by setSubPattern(b) leaves b as the last value
		// passed to setSelectListPattern, while getSelectColumns still returns a.
		setSelectListPattern(subPattern);
	}
}
