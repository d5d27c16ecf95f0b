/*
 * Entity recording the refusal of a document page: the old portfolio and document, an optional new
 * portfolio and document, the page, a reason and a changeDocument flag. validate runs its checks
 * in a fixed order and throws on the first failure, so only one problem is reported per call. The
 * new ids are never required.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class WorkflPfRefuse
  extends Entity
{
  private static final long serialVersionUID = 20240816001L;
  private Long oldPortfolioId;
  private Long newPortfolioId;
  private Long oldDocumentId;
  private Long newDocumentId;
  private Integer page;
  private String reason;
  private Boolean changeDocument;
  /**
   * Attribute names use "ID" where the accessors use "Id"; the field names passed to
   * LookupException in validate use the same spelling as here.
   */
  private static final String[] attributeNames = { "oldPortfolioID", "newPortfolioID", "oldDocumentID", "newDocumentID", "page", "reason", "changeDocument" };
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  @Override
  public void validate()
    throws LookupException
  {
    // The local variable shadows the field of the same name; the value is read through the getter.
    String reason = getReason();
    // A null reason passes. A reason of 400 characters passes and one of 401 fails; length counts
    // UTF-16 units, so a character outside the BMP counts twice.
    if ((reason != null) && (reason.length() > 400)) {
      throw new LookupException(this, "reason", BoErrorType.VALUE_TOO_LONG, 400);
    }
    // The required values are checked after the reason length, so an overlong reason is reported
    // even when oldDocumentID is also missing.
    if (getOldDocumentId() == null) {
      throw new LookupException(this, "oldDocumentID", BoErrorType.MISSING_VALUE);
    }
    if (getOldPortfolioId() == null) {
      throw new LookupException(this, "oldPortfolioID", BoErrorType.MISSING_VALUE);
    }
    if (getPage() == null) {
      throw new LookupException(this, "page", BoErrorType.MISSING_VALUE);
    }
    // changeDocument must be set explicitly; Boolean.FALSE passes and only null fails.
    if (getChangeDocument() == null) {
      throw new LookupException(this, "changeDocument", BoErrorType.MISSING_VALUE);
    }
  }
  
  public Long getOldPortfolioId()
  {
    return oldPortfolioId;
  }
  
  public void setOldPortfolioId(Long oldPortfolioId)
  {
    this.oldPortfolioId = oldPortfolioId;
  }
  
  public void setNewPortfolioId(Long newPortfolioId)
  {
    this.newPortfolioId = newPortfolioId;
  }

  public Long getNewPortfolioId() {
    return newPortfolioId;
  }
  
  public Long getOldDocumentId()
  {
    return oldDocumentId;
  }
  
  public void setOldDocumentId(Long oldDocumentId)
  {
    this.oldDocumentId = oldDocumentId;
  }
  
  public Long getNewDocumentId()
  {
    return newDocumentId;
  }
  
  public void setNewDocumentId(Long newDocumentId)
  {
    this.newDocumentId = newDocumentId;
  }
  
  public Integer getPage()
  {
    return page;
  }
  
  public void setPage(Integer page)
  {
    this.page = page;
  }
  
  public String getReason()
  {
    return reason;
  }
  
  public void setReason(String reason)
  {
    this.reason = reason;
  }
  
  public Boolean getChangeDocument()
  {
    return changeDocument;
  }
  
  public void setChangeDocument(Boolean changeDocument)
  {
    this.changeDocument = changeDocument;
  }
}
