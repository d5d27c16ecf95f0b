/*
 * Entity for one theme color of an organization, kept as a CSS variable name and value plus a
 * separate value field and the organization id; validate caps cssVarName at 255 characters and the
 * two value fields at 4000, and requires nothing.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A color of the theme of an organization (a CSS variable).
 */
public class OrgThemeColor extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String cssVarName;
	private String cssVarValue;
	private Long orgId;
	/**
	 * Separate from cssVarValue; no code here copies one into the other.
	 */
	private String value;

	private static final String[] attributeNames = {
		"cssVarName",
		"cssVarValue",
		"orgId",
		"value"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("cssVarName", cssVarName, 255);
		// The wider limit means a 300-character value passes here, though the same length would
		// fail the 255 limit on cssVarName.
		checkMaxLength("cssVarValue", cssVarValue, 4000);
		checkMaxLength("value", value, 4000);
	}

	public String getCssVarName() {
		return cssVarName;
	}

	public void setCssVarName(String cssVarName) {
		this.cssVarName = cssVarName;
	}

	public String getCssVarValue() {
		return cssVarValue;
	}

	public void setCssVarValue(String cssVarValue) {
		this.cssVarValue = cssVarValue;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
