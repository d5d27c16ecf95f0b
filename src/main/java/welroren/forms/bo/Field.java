/*
 * Describes a reusable form field: its organisation, its datatype, and its label and help-text
 * ids. It also holds the flags and strings that shape input: suggestion, multiple choice,
 * validation pattern and allowed values. The attribute name array feeds defAttributes, and
 * validate adds two mandatory-id checks after the inherited validation.
 */
package welroren.forms.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Form field.
 *
 */
public class Field extends Entity {

  private static final long serialVersionUID = 20241212001L;

  /*
   * Returns the names of the attributes of this entity.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  private Long orgId;
  private Long datatypeId;
  private Long trlLabel;
  private Long trlHelpText;
  private Boolean showSuggestion;
  private Boolean multipleChoice;
  private String validationPattern;
  private String allowedValues;


  /**
   * Returned as-is by defAttributes. It also lists names that have no field in this class, such as
   * name, which toString reads from the inherited name field.
   */
  private static final String[] attributeNames = {
      "orgId",  "name",  "datatypeId",  "trlLabel",  "trlHelpText",
      "showSuggestion",  "allowedValues",  "displayValues",  "workflowContextId",
      "validationPattern", "dataBinding", "multipleChoice"
  };

  /**
   * The inherited checks run first. orgId is then tested before datatypeId, so a record missing
   * both reports only orgId.
   */
  @Override
  public void validate() throws LookupException {
    super.validate();
    
    if (getOrgId() == null) {
      throw new LookupException(this, "orgId", BoErrorType.MANDATORY);
    }

    if (getDatatypeId() == null) {
      throw new LookupException(this, "datatypeId", BoErrorType.MANDATORY);
    } 
    
  }


  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }


  public Long getDatatypeId() {
    return datatypeId;
  }

  public void setDatatypeId(Long datatypeId) {
    this.datatypeId = datatypeId;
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

  
  public String getAllowedValues() {
    return allowedValues;
  }

  public void setAllowedValues(String allowedValues) {
    this.allowedValues = allowedValues;
  }


  public String getValidationPattern() {
    return validationPattern;
  }

  public void setValidationPattern(String validationPattern) {
    this.validationPattern = validationPattern;
  }


  public void setMultipleChoice(Boolean multipleChoice) {
    this.multipleChoice = multipleChoice;
  }

  public Boolean getMultipleChoice() {
    return multipleChoice;
  }
  
  
  /**
   * Prints only the identity and label fields and leaves out multipleChoice, validationPattern and
   * allowedValues, so two fields that differ only there print the same.
   */
  @Override
  public String toString() {
    return "Field ["
      + "orgId=" + orgId 
      + ", name=" + name + ", datatypeId=" + datatypeId 
      + ", trlLabel=" + trlLabel + ", trlHelpText=" + trlHelpText 
      + ", showSuggestion=" + showSuggestion
      + "]";
  }


}
