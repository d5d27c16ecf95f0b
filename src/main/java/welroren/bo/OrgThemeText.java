/*
 * Entity for a text of an organization's theme, identified by textId and textKey, with a label, a
 * position and an optional link text id. Two string-to-string maps, translations and
 * linkTranslations, sit on the object and, like ignoredFields, are not declared attributes.
 * validate caps label at 255 and textKey at 4000 characters.
 */
package welroren.bo;

import java.util.Map;

import seltato.Entity;
import seltato.LookupException;

/**
 * A text of the theme of an organization, with its translations and an optional link.
 */
public class OrgThemeText extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * The array is stored and returned as the same object; nothing in this class reads it besides
	 * the getter.
	 */
	private String[] ignoredFields;
	private String label;
	private Long linkTextId;
	/**
	 * Both maps are stored and returned as the same object, so changes by a caller show through;
	 * null is allowed.
	 */
	private Map<String,String> linkTranslations;
	private Long orgId;
	/**
	 * Boxed Integer with no range check, so negative or null positions pass validate.
	 */
	private Integer position;
	private Long textId;
	private String textKey;
	private Map<String,String> translations;

	/**
	 * Lists name, which has no field here, and leaves out the two maps and ignoredFields.
	 */
	private static final String[] attributeNames = {
		"label",
		"linkTextId",
		"orgId",
		"position",
		"textId",
		"textKey",
		"name"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("label", label, 255);
		// textKey gets the wider 4000 limit, e.g. a 300-character key passes while the same length
		// fails for label.
		checkMaxLength("textKey", textKey, 4000);
	}

	public String[] getIgnoredFields() {
		return ignoredFields;
	}

	public void setIgnoredFields(String[] ignoredFields) {
		this.ignoredFields = ignoredFields;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Long getLinkTextId() {
		return linkTextId;
	}

	public void setLinkTextId(Long linkTextId) {
		this.linkTextId = linkTextId;
	}

	public Map<String,String> getLinkTranslations() {
		return linkTranslations;
	}

	public void setLinkTranslations(Map<String,String> linkTranslations) {
		this.linkTranslations = linkTranslations;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Long getTextId() {
		return textId;
	}

	public void setTextId(Long textId) {
		this.textId = textId;
	}

	public String getTextKey() {
		return textKey;
	}

	public void setTextKey(String textKey) {
		this.textKey = textKey;
	}

	public Map<String,String> getTranslations() {
		return translations;
	}

	public void setTranslations(Map<String,String> translations) {
		this.translations = translations;
	}
}
