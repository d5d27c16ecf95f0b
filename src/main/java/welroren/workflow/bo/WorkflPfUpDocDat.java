/*
 * Entity holding the raw bytes of an uploaded document with its original file extension, index and
 * portfolio, linked to an upload record through workflPfUpldDocId. The shorter setters are aliases
 * that delegate to the full setters.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfUpDocDat
  extends Entity
{
  private static final long serialVersionUID = 20220323001L;
  /**
   * The attribute order differs from the field order; defAttributes reports this order.
   */
  private static final String[] attributeNames = { "workflPfUpldDocId", "documentData", "originalFileExt", "documentIndex", "workflPortfolioId" };
  private Long workflPfUpldDocId;
  /** The portfolio the data was uploaded to. */
  private Long workflPortfolioId;
  private String originalFileExt;
  /**
   * Together with workflPortfolioId, this places the data among the documents of a portfolio; no
   * check keeps it unique or non-negative.
   */
  private Long documentIndex;
  /**
   * The array is stored and returned as the same reference, so later writes through the caller's
   * array show up in this entity.
   */
  private byte[] documentData;
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  public Long getWorkflPfUpldDocId()
  {
    return workflPfUpldDocId;
  }
  
  public void setWorkflPfUpldDocId(Long workflPfUpldDocId)
  {
    this.workflPfUpldDocId = workflPfUpldDocId;
  }
  
  public byte[] getDocumentData()
  {
    return documentData;
  }
  
  public void setDocumentData(byte[] documentData)
  {
    // Accepts null and empty arrays without a check.
    this.documentData = documentData;
  }
  
  /** Same as {@link #setDocumentData(byte[])}. */
  public void setData(byte[] data)
  {
    setDocumentData(data);
  }
  
  public String getOriginalFileExt()
  {
    return originalFileExt;
  }
  
  public void setOriginalFileExt(String originalFileExt)
  {
    // Stored exactly as given: no check on case, a leading dot or length.
    this.originalFileExt = originalFileExt;
  }
  
  /** Same as {@link #setOriginalFileExt(String)}. */
  public void setFileType(String fileType)
  {
    setOriginalFileExt(fileType);
  }
  
  public Long getWorkflPortfolioId()
  {
    return workflPortfolioId;
  }
  
  public void setWorkflPortfolioId(Long workflPortfolioId)
  {
    this.workflPortfolioId = workflPortfolioId;
  }
  
  /** Same as {@link #setWorkflPortfolioId(Long)}. */
  public void setPortfolioId(Long portfolioId)
  {
    setWorkflPortfolioId(portfolioId);
  }
  
  public Long getDocumentIndex()
  {
    return documentIndex;
  }
  
  public void setDocumentIndex(Long documentIndex)
  {
    this.documentIndex = documentIndex;
  }
  
  /** Same as {@link #setDocumentIndex(Long)}. */
  public void setDocIndex(Long docIndex)
  {
    setDocumentIndex(docIndex);
  }
}
