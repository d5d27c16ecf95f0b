/*
 * Links one placed form component, named by formId and formCompSequence, to a section at the
 * position given by sequence. The key is formSectionId and sequence, so each position in a section
 * holds one link, while the same component may appear in several sections.
 */
package welroren.forms.bo;

import seltato.Entity;

/**
 *  Links a form's component to a section.
 *
 */
public class FormSectionComp extends Entity {  

  private static final long serialVersionUID = 20241211001L;

  /*
   * Returns the names of the attributes of this entity.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  private Long formSectionId; 
  private Long formId;
  private Integer formCompSequence;
  private Integer sequence;

  /**
   * formId and formCompSequence together match the formId,sequence key of FormComponent; sequence
   * here is the order within the section.
   */
  private static final String[] attributeNames = {
      "formSectionId", "formId", "formCompSequence", "sequence"      
  };

  
  @Override
  public boolean isAudited() {
    return false;
  }
  
  
  @Override
  public boolean isNameUnique() {
    return false;
  }
 
  /**
   * Entity primary key
   */
  @Override
  public String getPrimaryKeyAttributes() {
    return "formSectionId,sequence";
  }
  

  
  
  public Long getFormSectionId() {
    return formSectionId;
  }

  public void setFormSectionId(Long formSectionId) {
    this.formSectionId = formSectionId;
  }

  public Long getFormId() {
    return formId;
  }

  public void setFormId(Long formId) {
    this.formId = formId;
  }

  public Integer getFormCompSequence() {
    return formCompSequence;
  }

  public void setFormCompSequence(Integer formCompSequence) {
    this.formCompSequence = formCompSequence;
  }

  public Integer getSequence() {
    return sequence;
  }

  public void setSequence(Integer sequence) {
    this.sequence = sequence;
  }

}
