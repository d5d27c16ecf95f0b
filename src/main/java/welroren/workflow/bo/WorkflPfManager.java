/*
 * Entity that links one portfolio id to principal ids (user, user group, generic user group,
 * contact directory group), each nullable and stored exactly as set. It reports its attribute
 * names through defAttributes and declares that it has no description and no unique name. equals
 * and hashCode both cover all five ids, so two instances with the same ids act as one key in a
 * HashSet or HashMap. The principal-id accessors override methods declared by a supertype, so
 * callers may reach them through that type.
 */
package welroren.workflow.bo;

import java.util.Objects;

import seltato.DocumentKey;
import seltato.Entity;

/**
 * Entity tying a portfolio to one principal id: a user, a user group, a generic user group or a
 * contact directory group.
 */
public class WorkflPfManager
  extends Entity
  implements DocumentKey
{
  /**
   * Changing this number makes instances serialized under the old value fail to deserialize.
   */
  private static final long serialVersionUID = 20250623002L;
  /**
   * The order here is what defAttributes reports.
   */
  private static final String[] attributeNames = { "portfolioId", "userGroupId", "userIdId", "genericUserGroupId", "contactDirGroupId" };
  /**
   * No setter checks its argument, so any of these may be null, including all of them at once.
   */
  private Long portfolioId;
  private Long userIdId;
  private Long userGroupId;
  private Long genericUserGroupId;
  private Long contactDirGroupId;
  
  @Override
  public String[] defAttributes()
  {
    // Callers must not write into the returned array: it is the single static array shared by
    // every instance.
    return attributeNames;
  }
  
  @Override
  public boolean hasDescription()
  {
    // description is not among attributeNames, matching this answer.
    return false;
  }
  
  @Override
  public boolean isNameUnique()
  {
    return false;
  }
  
  public Long getPortfolioId()
  {
    return portfolioId;
  }
  
  public void setPortfolioId(Long portfolioId2)
  {
    portfolioId = portfolioId2;
  }
  
  @Override
  public Long getUserGroupId()
  {
    return userGroupId;
  }
  
  @Override
  public void setUserGroupId(Long userGroupId2)
  {
    userGroupId = userGroupId2;
  }
  
  @Override
  public Long getUserIdId()
  {
    return userIdId;
  }
  
  @Override
  public void setUserIdId(Long userIdId2)
  {
    userIdId = userIdId2;
  }

  @Override
  public Long getGenericUserGroupId()
  {
    return genericUserGroupId;
  }
  
  @Override
  public void setGenericUserGroupId(Long genericUserGroupId2)
  {
    genericUserGroupId = genericUserGroupId2;
  }
  
  @Override
  public Long getContactDirGroupId()
  {
    return contactDirGroupId;
  }
  
  @Override
  public void setContactDirGroupId(Long contactDirGroupId2)
  {
    contactDirGroupId = contactDirGroupId2;
  }
  
  @Override
  public String toString()
  {
    // The order here differs from attributeNames: userIdId comes before userGroupId, and
    // contactDirGroupId before genericUserGroupId.
    return "WorkflPfManager [portfolioId=" + portfolioId + ", userIdId=" + userIdId + ", userGroupId=" + userGroupId + ", contactDirGroupId=" + contactDirGroupId + ", genericUserGroupId=" + genericUserGroupId + "]";
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance, or a
    // WorkflPfObserver with identical ids, is never equal to this object.
    if ((o == null) || (getClass() != o.getClass())) {
      return false;
    }
    WorkflPfManager that = (WorkflPfManager)o;
    // Objects.equals treats two nulls as equal, so portfolios with no id can still match.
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
  
  @Override
  public int hashCode()
  {
    // Hashes the same five fields equals compares, with null counted as 0; a field added to one
    // method must also be added to the other.
    return Objects.hash(portfolioId, userIdId, userGroupId, genericUserGroupId, contactDirGroupId);
  }
}
