/*
 * Entity holding one named metadata value of a portfolio, along with the org, user, external user,
 * creation time and type id. Its unique key makes a name unique only within one portfolio, so
 * isNameUnique answers false. The resolved WflMetaDataType can be attached alongside the type id.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfMetaData
  extends Entity
{
  private static final long serialVersionUID = 20231005001L;
  private Long orgId;
  private Long workflPortfolioId;
  private Long userIdId;
  private Long externalUserId;
  /**
   * Creation time is a Long here, unlike the Date that WorkflPfMessage passes to setDateCreated;
   * setDateCreated(Long) below takes this form.
   */
  private Long dateCreated;
  private Long wflMetaDataTypeId;
  private String value;
  /**
   * name and inputLocationType have no field in this class; name is presumably handled by the
   * inherited entity members.
   */
  private static final String[] attributeNames = { "orgId", "workflPortfolioId", "userIdId", "externalUserId", "dateCreated", "wflMetaDataTypeId", "inputLocationType", "name", "value" };
  /**
   * Not among attributeNames; it is only held on the object and is set separately from
   * wflMetaDataTypeId, so the two can disagree.
   */
  private WflMetaDataType metaDataType;
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  @Override
  public String getUniqueKeyColumns()
  {
    // One row per portfolio and name: saving a second value with the same name for the same
    // portfolio conflicts with this key.
    return "workflPortfolioId,name";
  }
  
  @Override
  public boolean isNameUnique()
  {
    return false;
  }
  
  @Override
  public boolean hasDescription()
  {
    return false;
  }
  
  public void setOrgId(Long orgId)
  {
    this.orgId = orgId;
  }

  public Long getOrgId() {
    return orgId;
  }
  
  public Long getWorkflPortfolioId()
  {
    return workflPortfolioId;
  }
  
  public void setWorkflPortfolioId(Long workflPortfolioId)
  {
    this.workflPortfolioId = workflPortfolioId;
  }
  
  public void setUserIdId(Long userIdId)
  {
    this.userIdId = userIdId;
  }

  public Long getUserIdId() {
    return userIdId;
  }
  
  public void setExternalUserId(Long externalUserId)
  {
    this.externalUserId = externalUserId;
  }

  public Long getExternalUserId() {
    return externalUserId;
  }
  
  public Long getDateCreated()
  {
    return dateCreated;
  }
  
  public void setDateCreated(Long dateCreated)
  {
    this.dateCreated = dateCreated;
  }
  
  public void setWflMetaDataTypeId(Long wflMetaDataTypeId)
  {
    this.wflMetaDataTypeId = wflMetaDataTypeId;
  }

  public Long getWflMetaDataTypeId() {
    return wflMetaDataTypeId;
  }
  
  public String getValue()
  {
    return value;
  }
  
  public void setValue(String value)
  {
    this.value = value;
  }
  
  public WflMetaDataType getMetaDataType()
  {
    return metaDataType;
  }
  
  public void setMetaDataType(WflMetaDataType metaDataType)
  {
    this.metaDataType = metaDataType;
  }
}
