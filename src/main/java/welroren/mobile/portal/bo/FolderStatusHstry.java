/*
 * History entry of a folder's status, with the same eight columns and the same required fields as
 * the current folder status: folder id, a name within 255 characters, change date and change type.
 * The name comes from the inherited getName, since this class keeps no name field. Unlike the
 * document history, it has no alias getters.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

public class FolderStatusHstry extends Entity {
  
  private static final long serialVersionUID = 20250818001L;

    /**
     * Column names as reported to Entity. ChangeTypeId and ChangeDetail are capitalised while the
     * fields are not.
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
    private Long changedElemId;
    private Date statusChangeDate;
    private Long changeTypeId;
    private String changeDetail;

    /**
     * Returning false means Entity treats the row as having no id column.
     */
    @Override
    public boolean hasIdColumn() {
        return false;
    }

    @Override
    public void validate() throws LookupException {
      // Only four checks run, so parentFolderId, statusChangeBy, changedElemId and changeDetail
      // may be null.
      checkNotNull("portalFolderId", getPortalFolderId());
      checkRequiredLength("name", getName(), 255);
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

    public Long getParentFolderId() {
      return parentFolderId;
    }

    public Long getStatusChangeBy() {
      return statusChangeBy;
    }

    public void setStatusChangeBy(Long statusChangeBy) {
      this.statusChangeBy = statusChangeBy;
    }

    public Long getChangedElemId() {
      return changedElemId;
    }

    public Date getStatusChangeDate() {
      return statusChangeDate;
    }

  
    public Long getChangeTypeId() {
      return changeTypeId;
    }

    public String getChangeDetail() {
      return changeDetail;
    }


    public void setParentFolderId(Long parentFolderId) {
      this.parentFolderId = parentFolderId;
    }

    public void setChangedElemId(Long changedElemId) {
      this.changedElemId = changedElemId;
    }

    public void setStatusChangeDate(Date statusChangeDate) {
      this.statusChangeDate = statusChangeDate;
    }

    public void setChangeTypeId(Long changeTypeId) {
      this.changeTypeId = changeTypeId;
    }

    public void setChangeDetail(String changeDetail) {
      this.changeDetail = changeDetail;
    }

}
