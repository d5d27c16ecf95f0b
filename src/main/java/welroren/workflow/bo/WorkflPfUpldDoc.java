package welroren.workflow.bo;

import seltato.Entity;

/**
 * Entity describing a document to upload within a portfolio step: its name, index and whether the
 * upload is required. Both the portfolio id and the step id are held, with no check that they
 * agree.
 */
public class WorkflPfUpldDoc
  extends Entity
{
  private static final long serialVersionUID = 20231018001L;
  private static final String[] attributeNames = { "documentName", "workflPortfolioId", "workflPfStepId", "documentIndex", "uploadRequired" };
  private Long workflPortfolioId;
  private Long workflPfStepId;
  private String documentName;
  private Long documentIndex;
  /**
   * Boolean rather than boolean, so it has three states; code reading it must handle null as well
   * as true and false.
   */
  private Boolean uploadRequired;
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  @Deprecated
  public void setLegacyId(Long legacyId)
  {
    // Overwrites the inherited entity id directly with the given value.
    setId(legacyId);
  }
  
  public Long getWorkflPortfolioId()
  {
    return workflPortfolioId;
  }
  
  public void setWorkflPortfolioId(Long workflPortfolioId)
  {
    this.workflPortfolioId = workflPortfolioId;
  }
  
  public Long getWorkflPfStepId()
  {
    return workflPfStepId;
  }
  
  public void setWorkflPfStepId(Long workflPfStepId)
  {
    this.workflPfStepId = workflPfStepId;
  }
  
  public String getDocumentName()
  {
    return documentName;
  }
  
  public void setDocumentName(String documentName)
  {
    this.documentName = documentName;
  }
  
  public Long getDocumentIndex()
  {
    return documentIndex;
  }
  
  /**
   * No check ties this index to the index of the matching WorkflPfUpDocDat.
   */
  public void setDocumentIndex(Long documentIndex)
  {
    this.documentIndex = documentIndex;
  }
  
  public Boolean getUploadRequired()
  {
    return uploadRequired;
  }
  
  public void setUploadRequired(Boolean uploadRequired)
  {
    this.uploadRequired = uploadRequired;
  }
}
