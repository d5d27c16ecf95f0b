/*
 * Carries one form field between the REST resources and the form renderer as a plain bean: stored
 * attributes, the data type's name next to its ID, the label translations and the entered value.
 * Every property is an object type with a getter and setter and no checks, so any of them may be
 * null.
 */
package seltato;

/**
 * A form field as the REST resources and the form renderer see it: the stored field attributes,
 * the name of its data type, its label texts and the value filled in.
 */
public class FieldTO extends TransferObject {

	/**
	 * Java serialization compares this value, so changing it makes streams written with the old
	 * value fail to read with InvalidClassException.
	 */
	private static final long serialVersionUID = 20250801001L;

	private Long id;
	private Long orgId;
	private String name;
	/**
	 * Holds the data type's key, while datatype below carries its name; nothing here keeps the two
	 * in step.
	 */
	private Long datatypeId;
	/** Name of the data type, as DataTypeDao knows it. */
	private String datatype;
	private Long trlLabel;
	private Long trlHelpText;
	/**
	 * Boolean wrappers stay null when unset, and unboxing such a getter result into a boolean
	 * throws NullPointerException.
	 */
	private Boolean showSuggestion;
	private Boolean multipleChoice;
	private String validationPattern;
	private String allowedValues;
	/**
	 * Its getText returns the "en" text, else the first stored translation, else null.
	 */
	private FieldType label;
	/**
	 * The filled-in value as text, whatever the data type is.
	 */
	private String value;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getDatatypeId() {
		return datatypeId;
	}

	public void setDatatypeId(Long datatypeId) {
		this.datatypeId = datatypeId;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public Long getTrlLabel() {
		return trlLabel;
	}

	public void setTrlLabel(Long trlLabel) {
		this.trlLabel = trlLabel;
	}

	public Long getTrlHelpText() {
		return trlHelpText;
	}

	public void setTrlHelpText(Long trlHelpText) {
		this.trlHelpText = trlHelpText;
	}

	public Boolean getShowSuggestion() {
		return showSuggestion;
	}

	public void setShowSuggestion(Boolean showSuggestion) {
		this.showSuggestion = showSuggestion;
	}

	public Boolean getMultipleChoice() {
		return multipleChoice;
	}

	public void setMultipleChoice(Boolean multipleChoice) {
		this.multipleChoice = multipleChoice;
	}

	public String getValidationPattern() {
		return validationPattern;
	}

	public void setValidationPattern(String validationPattern) {
		this.validationPattern = validationPattern;
	}

	public String getAllowedValues() {
		return allowedValues;
	}

	public void setAllowedValues(String allowedValues) {
		this.allowedValues = allowedValues;
	}

	public FieldType getLabel() {
		return label;
	}

	public void setLabel(FieldType label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
