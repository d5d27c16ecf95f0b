package welroren.workflow.bo;

import java.util.Objects;

import seltato.DocumentKey;
import seltato.Entity;

/**
 * Entity tying a portfolio to one principal id. Each DocumentKey accessor pair maps onto a
 * differently named field, as noted on each accessor.
 */
public class WorkflPfManager
  extends Entity
  implements DocumentKey
{
  private static final long serialVersionUID = 20250623002L;
  /**
   * Spelled like the fields, not the accessors. The order here is what defAttributes reports.
   */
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
   * Only getter for the portfolioId field. getPortfolioId reads genericUserGroupId instead.
   */
  public Long getPortfolioId2()
  {
    return portfolioId;
  }
  
  public void setPortfolioId2(Long portfolioId2)
  {
    portfolioId = portfolioId2;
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
    return "WorkflPfManager [portfolioId=" + portfolioId + ", userIdId=" + userIdId + ", userGroupId=" + userGroupId + ", contactDirGroupId=" + contactDirGroupId + ", genericUserGroupId=" + genericUserGroupId + "]";
  }
  
  /**
   * Equal only when all five id fields match, with null matching null. The getClass check keeps
   * subclass instances unequal to this class.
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
    WorkflPfManager that = (WorkflPfManager)o;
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
