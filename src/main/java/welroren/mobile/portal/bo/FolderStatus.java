/*
 * Current status of one portal folder: its parent, its name, who changed it and when, the change
 * type with its detail, and the element that changed. validate requires the folder id, a name
 * within 255 characters, the change date and the change type. parentFolderId, statusChangeBy,
 * changedElemId and changeDetail may be null.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

public class FolderStatus extends Entity {

  private static final long serialVersionUID = 20250818001L;
  /**
   * Name has no field in this class, so it is read and written through the inherited getName and
   * setName.
   */
  private static final String[] attributeNames = {
    "portalFolderId",
    "parentFolderId",
    "Name",
    "statusChangeBy",
    "statusChangeDate",
    "changedElemId",
    "ChangeTypeId",
    "ChangeDetail"
  };

  private Long portalFolderId;
  private Long parentFolderId;
  private Long statusChangeBy;
  private Date statusChangeDate;
  private Long changedElemId;
  private Long changeTypeId;
  private String changeDetail;

  /**
   * There is no id column; the row is described only by the columns listed above.
   */
  @Override
  public boolean hasIdColumn() {
      return false;
  }

  @Override
  public void validate() throws LookupException {
    checkNotNull("portalFolderId", getPortalFolderId());
    checkRequiredLength("name", getName(), 255);
    // parentFolderId is not checked, so a folder without a parent passes validation.
    checkNotNull("statusChangeDate", getStatusChangeDate());
    checkNotNull("changeTypeId", getChangeTypeId());
  }

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  public Long getPortalFolderId() {
    return portalFolderId;
  }

  public void setPortalFolderId(Long portalFolderId) {
    this.portalFolderId = portalFolderId;
  }

  public void setParentFolderId(Long parentFolderId) {
    this.parentFolderId = parentFolderId;
  }

  public Long getParentFolderId() {
    return parentFolderId;
  }

  public void setStatusChangeBy(Long statusChangeBy) {
    this.statusChangeBy = statusChangeBy;
  }

  public Long getStatusChangeBy() {
    return statusChangeBy;
  }

  public Date getStatusChangeDate() {
    return statusChangeDate;
  }

  public void setStatusChangeDate(Date statusChangeDate) {
    this.statusChangeDate = statusChangeDate;
  }

  public void setChangedElemId(Long changedElemId) {
    this.changedElemId = changedElemId;
  }

  public Long getChangedElemId() {
    return changedElemId;
  }

  public Long getChangeTypeId() {
    return changeTypeId;
  }

  public void setChangeTypeId(Long changeTypeId) {
    this.changeTypeId = changeTypeId;
  }

  public void setChangeDetail(String changeDetail) {
    this.changeDetail = changeDetail;
  }

  public String getChangeDetail() {
    return changeDetail;
  }

}
