/*
 * One history entry of a portal document's status, using the same column list and the same
 * required fields as the current status: document id, a name within 255 characters, content
 * length, folder, change date and change type. Extra read-only getters expose the stored fields
 * under other names: history id, status id, user, new status and comment. PortalDocument holds a
 * list of these entries as its status history.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

public class DocStatusHstry extends Entity {

    private static final long serialVersionUID = 20250708001L;

    /**
     * Column names reported by defAttributes, in the same order that the current-status class
     * uses.
     */
    private static final String[] attributeNames = {
        "portalDocumentId",
        "basePortalDocId",
        "Name",
        "ContentLength",
        "portalFolderId",
        "messageId",
        "statusChangeBy",
        "statusChangeDate",
        "changeTypeId",
        "changeDetail",
        "changedElemId"
    };

    /**
     * These fields hold the only copy of each value, and the alias getters below read them
     * directly. Setting statusChangeBy therefore also changes getUserId, and setting changeTypeId
     * changes getNewStatusId; for example, a changeTypeId of 3 makes getNewStatusId return 3.
     */
    private Long portalDocumentId;
    private String name;
    private Long contentLength;
    private Long portalFolderId;
    private Long messageId;
    private Date statusChangeDate;
    private Long changeTypeId;
    private String changeDetail;
    private Long statusChangeBy;


    @Override
    public boolean hasIdColumn() {
        return false;
    }

    @Override
    public void validate() throws LookupException {
      checkNotNull("portalDocumentId", getPortalDocumentId());
      // The name is checked against 255 characters, the same limit that PortalDocument uses for
      // its name.
      checkRequiredLength("name", getName(), 255);
      checkNotNull("contentLength", getContentLength());
      checkNotNull("portalFolderId", getPortalFolderId());
      checkNotNull("statusChangeDate", getStatusChangeDate());
      checkNotNull("changeTypeId", getChangeTypeId());
    }

    @Override
    public String [] defAttributes() {
        return attributeNames;
    }

    public Long getPortalDocumentId() {
        return portalDocumentId;
    }

    public void setPortalDocumentId(Long portalDocumentId) {
        this.portalDocumentId = portalDocumentId;
    }

    /**
     * name lives in this class's own field; getName and setName override Entity, so validate reads
     * the value set here.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public Long getPortalFolderId() {
        return portalFolderId;
    }

    public Long getMessageId() {
        return messageId;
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

    public Long getStatusChangeBy() {
        return statusChangeBy;
    }

    public void setStatusChangeBy(Long statusChangeBy) {
        this.statusChangeBy = statusChangeBy;
    }

    /** Id of this history entry. */
    public Long getHistoryId() {
        return getId();
    }

    /** The status is kept per document, so the status id is the document id. */
    public Long getDocStatusId() {
        return portalDocumentId;
    }

    /** The user who made the change. */
    public Long getUserId() {
        return statusChangeBy;
    }

    /** The kind of change, which is the new status. */
    public Long getNewStatusId() {
        return changeTypeId;
    }

    /** The detail recorded with the change. */
    public String getComment() {
        return changeDetail;
    }

    /**
     * With these setters and the ones above, every field of this class can be filled before
     * validate is called.
     */
    public void setContentLength(Long contentLength) {
      this.contentLength = contentLength;
    }

    public void setPortalFolderId(Long portalFolderId) {
      this.portalFolderId = portalFolderId;
    }

    public void setMessageId(Long messageId) {
      this.messageId = messageId;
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
