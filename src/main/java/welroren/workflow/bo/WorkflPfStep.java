package welroren.workflow.bo;

import java.util.List;

public class WorkflPfStep
  extends WorkflowStep
{
  private static final long serialVersionUID = 20240829001L;
  /**
   * The user who processed the step (column processedBy); a negative id marks an external signer.
   * The step's index is the inherited workflowIndex.
   */
  private Long processedBy;
  /** When the step was processed (column dateProcessed). */
  private java.util.Date dateProcessed;
  private Boolean processed;
  private Long portfolioId;
  private Boolean deleted;
  /**
   * Returned by defAttributes in place of any inherited list, so every persisted name must appear
   * here.
   */
  private static final String[] attributeNames2 = { "portfolioId", "workflowIndex", "shortName", "description", "note", "noteEdit", "welcomeNote", "dateCreated", "createdBy", "dateChanged", "modifiedBy", "processedBy", "dateProcessed", "processed", "workflowActionId", "deleted", "uploadNote" };
  /**
   * The signer list and step links are not attributes. They are set in memory by callers.
   */
  private List<WflPfStepSigner> signers;
  private WorkflPfStep previousStep;
  private WorkflPfStep nextStep;
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames2;
  }
  
  public Long getPortfolioId()
  {
    return portfolioId;
  }
  
  public void setPortfolioId(Long portfolioId)
  {
    this.portfolioId = portfolioId;
  }
  
  public void setDeleted(Boolean deleted)
  {
    this.deleted = deleted;
  }
  
  public Long getProcessedBy()
  {
    return processedBy;
  }
  
  public void setProcessedBy(Long processedBy)
  {
    this.processedBy = processedBy;
  }
  
  public java.util.Date getDateProcessed()
  {
    return dateProcessed;
  }
  
  public void setDateProcessed(java.util.Date dateProcessed)
  {
    this.dateProcessed = dateProcessed;
  }
  
  public void setProcessedDate(java.util.Date dateProcessed)
  {
    setDateProcessed(dateProcessed);
  }
  
  /** The action of the step (column workflowActionId). */
  public Long getActionId()
  {
    return getWorkflowActionId();
  }
  
  public void setActionId(Long actionId)
  {
    setWorkflowActionId(actionId);
  }
  
  /** The workflow template of the step; same as {@link #getWorkflowTemplateId()}. */
  public Long getWorkflowId()
  {
    return getWorkflowTemplateId();
  }
  
  /** The user who creates the step; same as {@link #setCreatedBy(Long)}. */
  public void setUserId(Long userId)
  {
    setCreatedBy(userId);
  }
  
  public Boolean getDeleted()
  {
    return deleted;
  }
  
  public Boolean getProcessed()
  {
    return processed;
  }
  
  public void setProcessed(Boolean processed)
  {
    this.processed = processed;
  }
  
  /** Whether the step is processed (completed). */
  public boolean isCompleted()
  {
    return Boolean.TRUE.equals(processed);
  }
  
  public List<WflPfStepSigner> getSigners()
  {
    return signers;
  }
  
  public void setSigners(List<WflPfStepSigner> signers)
  {
    this.signers = signers;
  }
  
  public Long getPfStepId()
  {
    return getId();
  }
  
  public Long getParentPortfolioId()
  {
    return portfolioId;
  }
  
  public WorkflPfStep getPrevious()
  {
    return previousStep;
  }
  
  public void setPrevious(WorkflPfStep previousStep)
  {
    this.previousStep = previousStep;
  }
  
  public WorkflPfStep getNext()
  {
    return nextStep;
  }
  
  public void setNext(WorkflPfStep nextStep)
  {
    this.nextStep = nextStep;
  }
  
  /**
   * Used as a nested select, this pattern selects the column the given pattern marks (its id
   * set to 1) instead of its own.
   */
  public void setLinkedStep(WorkflPfStep linkedStep)
  {
    setSelectListPattern(linkedStep);
  }
  
  public WorkflPfStep getPreviousStep()
  {
    return previousStep;
  }
  
  public void setPreviousStep(WorkflPfStep previousStep)
  {
    this.previousStep = previousStep;
  }
  
  public WorkflPfStep getNextStep()
  {
    return nextStep;
  }
  
  public void setNextStep(WorkflPfStep nextStep)
  {
    this.nextStep = nextStep;
  }
  
  @Override
  @Deprecated
  public boolean isDeprecatedDefault()
  {
    return false;
  }
  
  /**
   * New steps start unprocessed and not deleted, so both flags are non-null right after creation.
   */
  public static WorkflPfStep createDefault()
  {
    WorkflPfStep wpfs = new WorkflPfStep();
    wpfs.setProcessed(Boolean.FALSE);
    wpfs.setDeleted(Boolean.FALSE);
    return wpfs;
  }
  
  @Override
  public String toString()
  {
    // Id comes from the entity; template and action ids come from the inherited accessors.
    return "WorkflPfStep [id=" + getId() + ", portfolioId=" + getPortfolioId() + ", templateId=" + getWorkflowTemplateId() + ", actionId=" + getWorkflowActionId() + "]";
  }

  /** A mark on the step while it is built; not stored. */
  private Boolean flag;

  /** The position of the step among the steps of its portfolio while it is built (0 = first); not stored. */
  private long index;

  public void setFlag(Boolean flag)
  {
    this.flag = flag;
  }

  public void setIndex(long index)
  {
    this.index = index;
  }
}
