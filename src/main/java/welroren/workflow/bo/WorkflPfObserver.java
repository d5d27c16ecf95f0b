package welroren.workflow.bo;

import java.util.Objects;

import seltato.DocumentKey;
import seltato.Entity;

/**
 * Same field layout, accessor mapping and equality as WorkflPfManager, with its own serial
 * version.
 */
public class WorkflPfObserver extends Entity implements DocumentKey
{
  private static final long serialVersionUID = 20220218001L;
  private static final String[] attributeNames = { "portfolioId", "userGroupId", "userIdId", "genericUserGroupId", "contactDirGroupId" };
  private Long portfolioId;
  private Long userIdId;
  private Long userGroupId;
  private Long genericUserGroupId;
  private Long contactDirGroupId;
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  @Override
  public boolean hasDescription()
  {
    return false;
  }
  
  @Override
  public boolean isNameUnique()
  {
    return false;
  }
  
  /**
   * Only writer of the portfolioId field. Nothing here returns it; equals and toString read it
   * directly.
   */
  public void setPortfolioId3(Long portfolioId3)
  {
    portfolioId = portfolioId3;
  }
  
  /**
   * Reads userGroupId, the field setCreatorId writes.
   */
  @Override
  public Long getOwnerId()
  {
    return userGroupId;
  }
  
  @Override
  public void setCreatorId(Long ownerId2)
  {
    userGroupId = ownerId2;
  }
  
  /**
   * Reads userIdId, the field setOwnerId writes.
   */
  @Override
  public Long getDocumentId()
  {
    return userIdId;
  }
  
  @Override
  public void setOwnerId(Long documentId2)
  {
    userIdId = documentId2;
  }
  
  /**
   * Reads genericUserGroupId, the field setDocumentId writes.
   */
  @Override
  public Long getPortfolioId()
  {
    return genericUserGroupId;
  }
  
  @Override
  public void setDocumentId(Long portfolioId2)
  {
    genericUserGroupId = portfolioId2;
  }
  
  /**
   * Reads contactDirGroupId, the field setPortfolioId writes.
   */
  @Override
  public Long getRefuseId()
  {
    return contactDirGroupId;
  }
  
  @Override
  public void setPortfolioId(Long refuseId2)
  {
    contactDirGroupId = refuseId2;
  }
  
  @Override
  public String toString()
  {
    return "WorkflPfObserver [portfolioId=" + portfolioId + ", userIdId=" + userIdId + ", userGroupId=" + userGroupId + ", contactDirGroupId=" + contactDirGroupId + ", genericUserGroupId=" + genericUserGroupId + "]";
  }
  
  /**
   * Equal only when all five id fields match, with null matching null. Classes must match exactly.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    WorkflPfObserver that = (WorkflPfObserver)o;
    if (!Objects.equals(portfolioId, that.portfolioId)) {
      return false;
    }
    if (!Objects.equals(userIdId, that.userIdId)) {
      return false;
    }
    if (!Objects.equals(genericUserGroupId, that.genericUserGroupId)) {
      return false;
    }
    if (!Objects.equals(contactDirGroupId, that.contactDirGroupId)) {
      return false;
    }
    return Objects.equals(userGroupId, that.userGroupId);
  }
}
