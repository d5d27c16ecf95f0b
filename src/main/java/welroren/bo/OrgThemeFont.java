/*
 * Entity for a font of an organization's theme: three byte-array payloads, format, label, name,
 * style and weight, a font id, a type code and the organization id. validate caps the four string
 * fields at 255 characters and checks nothing else. The style and weight accessors are aliases for
 * fontStyle and fontWeight, and name and description are declared attributes without fields here.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A font of the theme of an organization.
 */
public class OrgThemeFont extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * data, font and fontData are three independent arrays; each setter stores the caller's array
	 * as is, without copying.
	 */
	private byte[] data;
	private byte[] font;
	private byte[] fontData;
	private String fontFormat;
	private Long fontId;
	private String fontLabel;
	private String fontName;
	private String fontStyle;
	/**
	 * Integer here, while OrgThemeStyle keeps its fontWeight as a String; no range is checked, so
	 * any value or null passes validate.
	 */
	private Integer fontWeight;
	private Long orgId;
	/**
	 * A numeric code; nothing in this class restricts its values.
	 */
	private Long type;

	private static final String[] attributeNames = {
		"data",
		"font",
		"fontData",
		"fontFormat",
		"fontId",
		"fontLabel",
		"fontName",
		"fontStyle",
		"fontWeight",
		"orgId",
		"type",
		"name",
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("fontFormat", fontFormat, 255);
		checkMaxLength("fontLabel", fontLabel, 255);
		checkMaxLength("fontName", fontName, 255);
		checkMaxLength("fontStyle", fontStyle, 255);
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getFont() {
		return font;
	}

	public void setFont(byte[] font) {
		this.font = font;
	}

	public byte[] getFontData() {
		return fontData;
	}

	public void setFontData(byte[] fontData) {
		this.fontData = fontData;
	}

	public String getFontFormat() {
		return fontFormat;
	}

	public void setFontFormat(String fontFormat) {
		this.fontFormat = fontFormat;
	}

	public Long getFontId() {
		return fontId;
	}

	public void setFontId(Long fontId) {
		this.fontId = fontId;
	}

	public String getFontLabel() {
		return fontLabel;
	}

	public void setFontLabel(String fontLabel) {
		this.fontLabel = fontLabel;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public String getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	public Integer getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(Integer fontWeight) {
		this.fontWeight = fontWeight;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getType() {
		return type;
	}

	public void setType(Long type) {
		this.type = type;
	}

	/**
	 * The same attribute as fontStyle.
	 */
	public String getStyle() {
		return fontStyle;
	}

	/**
	 * Writes fontStyle, so setStyle("italic") makes getFontStyle() return "italic" too.
	 */
	public void setStyle(String style) {
		this.fontStyle = style;
	}

	/**
	 * The same attribute as fontWeight.
	 */
	public Integer getWeight() {
		return fontWeight;
	}

	/**
	 * Writes fontWeight, so setWeight(700) makes getFontWeight() return 700 too.
	 */
	public void setWeight(Integer weight) {
		this.fontWeight = weight;
	}
}
