/*
 * Entity for a text message tied to a portfolio and one of its steps. Only the two ids and the
 * body are held here; the author and the two dates go through the inherited setCreatedBy,
 * setDateCreated and setDateChanged, which the alias setters below call.
 */
package welroren.workflow.bo;

import java.util.Date;

import seltato.Entity;

public class WorkflPfMessage
  extends Entity
{
  private static final long serialVersionUID = 20231005001L;
  /**
   * createdBy, dateCreated, modifiedBy and dateChanged have no field in this class; they are read
   * through the inherited members.
   */
  private static final String[] attributeNames = { "workflPortfolioId", "workflPfStepId", "createdBy", "dateCreated", "modifiedBy", "dateChanged", "messageBody" };
  private Long workflPortfolioId;
  private Long workflPfStepId;
  private String messageBody;
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  public Long getMessageId()
  {
    // A message has no id of its own beyond the inherited entity id.
    return getId();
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
  
  public String getMessageBody()
  {
    return messageBody;
  }
  
  public void setMessageBody(String messageBody)
  {
    this.messageBody = messageBody;
  }
  
  /**
   * The message text (messageBody).
   */
  public String getText()
  {
    return messageBody;
  }
  
  /**
   * The author of the message (createdBy).
   */
  public void setUserId(Long userId)
  {
    setCreatedBy(userId);
  }
  
  public void setCreated(Date created)
  {
    // Sets the creation date through the inherited setter; this class keeps no separate copy.
    setDateCreated(created);
  }
  
  public void setModified(Date modified)
  {
    setDateChanged(modified);
  }
}
