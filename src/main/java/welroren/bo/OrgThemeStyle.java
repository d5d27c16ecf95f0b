/*
 * Entity for a named style of an organization's theme, pairing a CSS selector with a color, font
 * size and font weight, all held as strings; validate caps each of the five strings at 255
 * characters and requires none.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A style of the theme of an organization (CSS selector, font and color).
 */
public class OrgThemeStyle extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String color;
	/**
	 * Kept as text, so a unit such as "12px" can be part of the value; no format is checked.
	 */
	private String fontSize;
	/**
	 * A String here, so both "bold" and "700" fit; only the length is checked.
	 */
	private String fontWeight;
	private Long orgId;
	private String selector;
	private String styleName;

	private static final String[] attributeNames = {
		"color",
		"fontSize",
		"fontWeight",
		"orgId",
		"selector",
		"styleName"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		// Only lengths are checked; an invalid selector or color string of 255 characters or fewer
		// passes.
		checkMaxLength("color", color, 255);
		checkMaxLength("fontSize", fontSize, 255);
		checkMaxLength("fontWeight", fontWeight, 255);
		checkMaxLength("selector", selector, 255);
		checkMaxLength("styleName", styleName, 255);
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}
}
