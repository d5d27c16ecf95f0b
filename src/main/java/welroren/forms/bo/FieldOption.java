/*
 * Holds one selectable option of a form field: it is tied to the field by fieldId, ordered by
 * sequence, and carries label and help-text ids plus its stored value. It adds no validation of
 * its own.
 */
package welroren.forms.bo;

import seltato.Entity;

/**
 * Form field option.
 *
 */
public class FieldOption extends Entity {

  private static final long serialVersionUID = 20241211001L;

  /*
   * Returns the names of the attributes of this entity.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  /**
   * Links the option to its Field by that field's id.
   */
  private Long fieldId;
  private Long sequence;
  private Long trlLabel;
  private Long trlHelpText;
  private String value;


  private static final String[] attributeNames = {
      "fieldId",  "sequence",  "trlLabel",  "trlHelpText", "value"
  };

  public Long getFieldId() {
    return fieldId;
  }

  public void setFieldId(Long fieldId) {
    this.fieldId = fieldId;
  }

  public Long getSequence() {
    return sequence;
  }

  public void setSequence(Long sequence) {
    this.sequence = sequence;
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


  public String getValue() {
    return value;
  }


  /**
   * Prints every attribute of the option, including value, so the string is enough to tell two
   * options apart.
   */
  @Override
  public String toString() {
    return "FieldOption ["
      + "fieldId=" + fieldId 
      + ", sequence=" + sequence + ", trlLabel=" + trlLabel 
      + ", trlHelpText=" + trlHelpText + ", value=" + value
      + "]";
  }


}
