/*
 * Holds the translated caption and value of a text for one language, with validate checking
 * caption against 255 characters and value against 4000.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * The translation of a text into one language.
 */
public class SecTranslation extends Entity {

	private static final long serialVersionUID = 20250801001L;

	private String caption;
	private Integer languageId;
	private Long textId;
	private String value;

	private static final String[] attributeNames = {
		"caption",
		"languageId",
		"textId",
		"value"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkMaxLength("caption", caption, 255);
		checkMaxLength("value", value, 4000);
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public Integer getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Integer languageId) {
		this.languageId = languageId;
	}

	/**
	 * Narrows a Long with intValue, which keeps only its low 32 bits, so 4294967297L becomes 1,
	 * and null stays null. A bare setLanguageId(null) matches both overloads and does not compile
	 * without a cast.
	 */
	public void setLanguageId(Long languageId) {
		this.languageId = languageId == null ? null : Integer.valueOf(languageId.intValue());
	}

	public Long getTextId() {
		return textId;
	}

	public void setTextId(Long textId) {
		this.textId = textId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
