/*
 * Stores what was entered into one form component for one form instance, either as a text value or
 * as bytes in valueLob. Its key is formId, sequence and formInstanceId: the formId and sequence
 * pair matches a FormComponent key, and the third part keeps the values of different instances
 * apart.
 */
package welroren.forms.bo;

import seltato.Entity;

public class FormFieldValue extends Entity {  

  private static final long serialVersionUID = 20230627001L;

  /*
   * Returns the names of the attributes of this entity.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  private Long formId; 
  private Integer sequence;
  private Long formInstanceId;
  private String value;
  private byte[] valueLob;

  private static final String[] attributeNames = {
      "formId", "sequence", "formInstanceId", "value", "valueLob"      
  };


  public Long getFormId() {
    return formId;
  }

  public void setFormId(Long formId) {
    this.formId = formId;
  }

  public Integer getSequence() {
    return sequence;
  }

  public void setSequence(Integer sequence) {
    this.sequence = sequence;
  }

  public Long getFormInstanceId() {
    return formInstanceId;
  }

  public void setFormInstanceId(Long formInstanceId) {
    this.formInstanceId = formInstanceId;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public byte[] getValueLob() {
    return valueLob;
  }

  public void setValueLob(byte[] valueLob) {
    this.valueLob = valueLob;
  }
  
  
  /**
   * Leaves valueLob out, so a value held only as bytes prints as value=null.
   */
  @Override
  public String toString() {
    return "FormFieldValue ["
      + "formId=" + formId + ", "
      + "sequence=" + sequence + ", "
      + "formInstanceId=" + formInstanceId + ", "
      + "value=" + value 
      + "]";
  }


  @Override
  public boolean isAudited() {
    return false;
  }

  /**
  * Entity primary key
  */
  @Override
  public String getPrimaryKeyAttributes() {
    // The order matches the attribute list: formId, sequence, then formInstanceId.
    return "formId,sequence,formInstanceId";
  }  
    
  /**
   * Returns false for every instance; rows are told apart by the three-part key.
   */
  @Override
  public boolean isNameUnique() {
    return false;
  }
  
  
}
