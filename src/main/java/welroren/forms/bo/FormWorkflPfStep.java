/*
 * Maps a form, one of its instances and a position to a workflow profile step id. All four
 * attributes form the primary key, so an identical mapping can exist only once. No validate
 * override checks any of them.
 */
package welroren.forms.bo;

import seltato.Entity;

/*
 * Maps a form to a workflow profile step
 */
public class FormWorkflPfStep extends Entity {

  private static final long serialVersionUID = 20210825001L;

  /** This is just a default PK for this entity */
  public static final Long DEFAULT_ID       = 0L;
  /**
   * A zero value for sequence, alongside DEFAULT_ID, for use where a key part has no real value.
   */
  public static final Integer DEFAULT_SEQUENCE  = 0;
  
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  private Long formId;
  private Integer sequence;
  private Long formInstanceId;
  private Long workflPfStepId;
  
  private static final String[] attributeNames = {
      "formId", "sequence", "formInstanceId", "workflPfStepId",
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

  public Long getWorkflPfStepId() {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }
  
  
  
  @Override
  public String toString() {
    return "FormWorkflPfStep ["
        + "formId=" + formId 
        + ", sequence=" + sequence
        + ", formInstanceId=" + formInstanceId
        + ", workflPfStepId=" + workflPfStepId 
        + "]";
  }

  @Override
  public boolean isAudited() {
    return false;
  }
  
  /**
   * Lists every attribute in the same order as attributeNames, so changing any of them identifies
   * a different row.
   */
  @Override
  public String getPrimaryKeyAttributes() {
    return "formId,sequence,formInstanceId,workflPfStepId";
  }

}
