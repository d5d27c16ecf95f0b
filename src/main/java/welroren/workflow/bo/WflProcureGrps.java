/*
 * Associates a procurement pattern with a generic user group, keyed by the pair of their ids.
 * getSourceEntity and getTargetEntity give the AccessAssociation base the linked pattern and group
 * objects, while the id fields carry the stored foreign keys. The object fields have getters but
 * no setters in this class, so its own methods can set only the ids; an object and its id can
 * differ if one is changed without the other.
 */
package welroren.workflow.bo;

import seltato.Entity;

import welroren.bo.AccessAssociation;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Entity for procurement pattern groups.
 */
public class WflProcureGrps extends AccessAssociation {

  private static final long  serialVersionUID        = 20210921001L;

  /** table ID. */
  @SuppressWarnings("unused")
  private Long               wflProcureGrpsId;

  /** Master: procurement pattern. */
  private WflProcurePttrn    procurePttrn;

  /** FK: ID of master. */
  private Long               wflProcurePttrnId;

  /** Reference to user group. */
  private GenericUserGroup   genericUserGroup;

  /** FK: ID of the generic user group. */
  private Long               genericUserGroupId;

  /**
   * Only the two foreign ids are listed, matching the composite key in primaryKeyColumns.
   */
  private static final String[] attributeNames       = { "wflProcurePttrnId", "genericUserGroupId" };

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public String primaryKeyColumns() {
    return "wflProcurePttrnId,genericUserGroupId";
  }

  /**
   * Source side of the association is the pattern object, which stays null until something assigns
   * it, since nothing in this class does.
   */
  @Override
  public Entity getSourceEntity() {
    return getProcurePttrn();
  }

  /**
   * Target side is the group object, which is likewise null until assigned from outside this
   * class.
   */
  @Override
  public Entity getTargetEntity() {
    return getGenericUserGroup();
  }

  public void setWflProcureGrpsId(Long wflProcureGrpsId) {
    this.wflProcureGrpsId = wflProcureGrpsId;
  }

  public WflProcurePttrn getProcurePttrn() {
    return procurePttrn;
  }

  public Long getWflProcurePttrnId() {
    return wflProcurePttrnId;
  }

  public void setWflProcurePttrnId(Long wflProcurePttrnId) {
    this.wflProcurePttrnId = wflProcurePttrnId;
  }

  public GenericUserGroup getGenericUserGroup() {
    return genericUserGroup;
  }

  public Long getGenericUserGroupId() {
    return genericUserGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId) {
    this.genericUserGroupId = genericUserGroupId;
  }

}
