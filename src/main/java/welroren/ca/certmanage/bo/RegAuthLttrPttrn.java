/*
 * Carries one placeholder of a PIN letter: the tag name, the pattern name and the columns it maps
 * to, the letter it belongs to, and the value filled in. It is a plain seltato Entity whose
 * defAttributes lists all six fields and whose validate bounds the string lengths.
 */
package welroren.ca.certmanage.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A placeholder of a PIN letter template and the data it is filled with.
 */
public class RegAuthLttrPttrn extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String column;
	private String patternColumn;
	private String patternName;
	private Long pinLetterId;
	private String tagName;
	private String value;

	private static final String[] attributeNames = {
		"column",
		"patternColumn",
		"patternName",
		"pinLetterId",
		"tagName",
		"value"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Each check names its attribute as spelled in attributeNames. value is allowed 4000
	 * characters and the other four strings 255; pinLetterId, a number, gets no length check.
	 */
	@Override
	public void validate() throws LookupException {
		checkMaxLength("column", column, 255);
		checkMaxLength("patternColumn", patternColumn, 255);
		checkMaxLength("patternName", patternName, 255);
		checkMaxLength("tagName", tagName, 255);
		checkMaxLength("value", value, 4000);
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public String getPatternColumn() {
		return patternColumn;
	}

	public void setPatternColumn(String patternColumn) {
		this.patternColumn = patternColumn;
	}

	public String getPatternName() {
		return patternName;
	}

	public void setPatternName(String patternName) {
		this.patternName = patternName;
	}

	public Long getPinLetterId() {
		return pinLetterId;
	}

	public void setPinLetterId(Long pinLetterId) {
		this.pinLetterId = pinLetterId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
