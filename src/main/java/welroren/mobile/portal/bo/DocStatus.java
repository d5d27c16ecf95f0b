/*
 * Carries the current status of one portal document: its name, size and folder, an optional
 * message link, who changed it and when, the change type with its detail, and a changed element.
 * validate requires the document id, a name within 255 characters, the content length, the folder,
 * the change date and the change type. basePortalDocId, messageId, statusChangeBy, changeDetail
 * and changedElemId may stay null. The row has no id column.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

public class DocStatus extends Entity {

    private static final long serialVersionUID = 20250818001L;

    /**
     * Column names exactly as reported to Entity. Name and ContentLength are capitalised unlike
     * the field names, and ownerId is absent.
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

    private Long portalDocumentId;
    private Long basePortalDocId;
    private String name;
    /**
     * validate only checks contentLength against null, so zero passes and null does not.
     */
    private Long contentLength;
    private Long portalFolderId;
    private Long messageId;
    private Date statusChangeDate;
    private Long changeTypeId;
    private String changeDetail;
    private Long changedElemId;
    private Long statusChangeBy;


    /**
     * Returning false tells Entity there is no id column; only the columns in attributeNames
     * describe this row.
     */
    @Override
    public boolean hasIdColumn() {
        return false;
    }

    @Override
    public void validate() throws LookupException {
      checkNotNull("portalDocumentId", getPortalDocumentId());
      checkRequiredLength("name", getName(), 255);
      checkNotNull("contentLength", getContentLength());
      checkNotNull("portalFolderId", getPortalFolderId());
      checkNotNull("statusChangeDate", getStatusChangeDate());
      checkNotNull("changeTypeId", getChangeTypeId());
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getPortalDocumentId() {
        return portalDocumentId;
    }

    public void setPortalDocumentId(Long portalDocumentId) {
        this.portalDocumentId = portalDocumentId;
    }

    public void setBasePortalDocId(Long basePortalDocId) {
        this.basePortalDocId = basePortalDocId;
    }

    public Long getBasePortalDocId() {
        return basePortalDocId;
    }

    /**
     * name is kept in this class's own field, and setName writes that same field, so both this
     * getter and validate see the value set here.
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

    public void setContentLength(Long contentLength) {
        this.contentLength = contentLength;
    }

    public Long getPortalFolderId() {
        return portalFolderId;
    }

    public void setPortalFolderId(Long portalFolderId) {
        this.portalFolderId = portalFolderId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public Date getStatusChangeDate() {
        return statusChangeDate;
    }

    public void setStatusChangeDate(Date statusChangeDate) {
        this.statusChangeDate = statusChangeDate;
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

    public void setChangedElemId(Long changedElemId) {
        this.changedElemId = changedElemId;
    }

    public Long getChangedElemId() {
        return changedElemId;
    }

    public Long getStatusChangeBy() {
        return statusChangeBy;
    }

    public void setStatusChangeBy(Long statusChangeBy) {
        this.statusChangeBy = statusChangeBy;
    }

    /** The owner of the document, carried alongside for the history; not a column. */
    private Long ownerId;

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }
}
