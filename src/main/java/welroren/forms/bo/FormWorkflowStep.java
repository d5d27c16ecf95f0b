package welroren.forms.bo;

import seltato.Entity;
import seltato.LookupException;
import seltato.Logger;

import welroren.bo.BoErrorType;

/*
 * Maps a form to a workflow step
 */
public class FormWorkflowStep extends Entity {

  private static final long serialVersionUID = 20210813001L;

  /** This is just a default PK for this entity */
  public static final Integer SEQUENCE_NULL  = 0;

  /*
   * Returns the names of the attributes of this entity.
   */
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  private Long formId;
  private Integer sequence;
  private Long workflowStepId;
  
  private static final String[] attributeNames = {
      "formId", "sequence", "workflowStepId"
  };


  /**
   * Checks some of the values required on this class
   */
  @Override
  public void validate() throws LookupException {
    super.validate();

    // sequence is part of the key and is required. A caller without a real sequence should set
    // SEQUENCE_NULL, which is 0. The warning is logged before the exception, so the hint reaches
    // the log even if the exception is caught.
    if (sequence == null) {
      Logger.logWarning("FormWorkflowStep.sequence is part of the primary key and cannot be NULL, use "
          + "FormWorkflowStep.SEQUENCE_NULL");
      throw new LookupException(this, "sequence", BoErrorType.MANDATORY);
    }
  }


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

  public Long getWorkflowStepId() {
    return workflowStepId;
  }

  public void setWorkflowStepId(Long workflowStepId) {
    this.workflowStepId = workflowStepId;
  }
  
  
  
  @Override
  public String toString() {
    return "FormWorkflowStep ["
        + "formId=" + formId 
        + ", sequence=" + sequence
        + ", workflowStepId=" + workflowStepId 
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
    return "formId,sequence,workflowStepId";
  }

}
