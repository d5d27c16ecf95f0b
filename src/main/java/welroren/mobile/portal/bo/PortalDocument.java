/*
 * A document stored in the portal: name, description, audit fields, its organisation, the folder
 * or message it belongs to, deletion state, storage type, size, label, base document and red flag.
 * validate requires orgId, a name within 255 characters, contentLength, labelTypeId and
 * docStorageTypeId. Notes, note count, status history and content sit outside the column list.
 * setNotes also sets noteCount, while setNoteCount lets a count be set without the notes.
 * Message.getIcon reads the content of a message's first attachment.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import java.util.List;

import seltato.CollectionUtils;
import seltato.Entity;
import seltato.LookupException;

public class PortalDocument extends Entity {

  private static final long serialVersionUID = 20250708001L;
  
  private String name;
  private String description;
  private Date dateCreated;
  private Long createdBy;
  private Date dateChanged;
  private Long modifiedBy;

  private Long orgId;
  private Long portalFolderId;
  private Long messageId;
  private Date dateDeleted;
  private Boolean deleted;
  private Long docStorageTypeId;
  private Long contentLength;
  private Integer labelTypeId;
  private Long basePortalDocId;
  private List<PortalNote> notes;
  /**
   * noteCount is kept apart from notes so that a count can be carried when the notes themselves
   * are not set. A later setNotes call overwrites it.
   */
  private int noteCount;
  private List<DocStatusHstry> statusHistory;
  private byte[] content;
  private Boolean redFlag;

  /**
   * Column names reported to Entity. LabelTypeId is capitalised unlike the field, and notes,
   * noteCount, statusHistory and content are absent.
   */
  private static final String [] attributeNames = {
      "orgId",
      "name",
      "description",
      "portalFolderId",
      "messageId",
      "dateCreated",
      "createdBy",
      "dateChanged",
      "modifiedBy",
      "dateDeleted",
      "deleted",
      "docStorageTypeId",
      "contentLength",
      "LabelTypeId",
      "basePortalDocId",
      "redFlag"
  };

  @Override
  public void validate() throws LookupException {
    checkNotNull("orgId", getOrgId());
    checkRequiredLength("name", getName(), 255);
    checkNotNull("contentLength", getContentLength());
    checkNotNull("labelTypeId", getLabelTypeId());
    checkNotNull("docStorageTypeId", getDocStorageTypeId());
  }

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }
  
  /**
   * The name, description and audit accessors override Entity and use fields of this class, so
   * validate reads the values stored here.
   */
  @Override
  public String getName() {
    return name;
  }
  
  @Override
  public void setName(String name) {
    this.name = name;
  }
  
  @Override
  public String getDescription() {
    return description;
  }
  
  @Override
  public void setDescription(String description) {
    this.description = description;
  }
  
  @Override
  public Date getCreationDate() {
    return dateCreated;
  }
  
  @Override
  public void setCreationDate(Date dateCreated) {
    this.dateCreated = dateCreated;
  }
  
  @Override
  public Long getCreatedBy() {
    return createdBy;
  }
  
  @Override
  public void setCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }
  
  @Override
  public Date getChangeDate() {
    return dateChanged;
  }
  
  @Override
  public void setChangeDate(Date dateChanged) {
    this.dateChanged = dateChanged;
  }
  
  @Override
  public Long getModifiedBy() {
    return modifiedBy;
  }
  
  @Override
  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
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

  public void setDocStorageTypeId(Long docStorageTypeId) {
    this.docStorageTypeId = docStorageTypeId;
  }

  public Date getDateDeleted() {
    return dateDeleted;
  }

  /**
   * deleted and dateDeleted are separate columns, and this class does not set one from the other.
   */
  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }

  public Boolean getDeleted() {
    return deleted;
  }

  public Long getDocStorageTypeId() {
    return docStorageTypeId;
  }

  public Long getContentLength() {
    return contentLength;
  }

  public void setContentLength(Long contentLength) {
    this.contentLength = contentLength;
  }

  public Integer getLabelTypeId() {
    return labelTypeId;
  }

  public void setLabelTypeId(Integer labelTypeId) {
    this.labelTypeId = labelTypeId;
  }

  public Long getBasePortalDocId() {
    return basePortalDocId;
  }

  public List<PortalNote> getNotes() {
    return notes;
  }

  public void setNotes(List<PortalNote> notes) {
    this.notes = notes;
    // noteCount follows the list passed in, via CollectionUtils.sizeOf; for example, a list of
    // three notes sets it to 3.
    this.noteCount = CollectionUtils.sizeOf(notes);
  }

  public int getNoteCount() {
    return noteCount;
  }

  public void setNoteCount(int noteCount) {
    this.noteCount = noteCount;
  }

  public List<DocStatusHstry> getStatusHistory() {
    return statusHistory;
  }

  public void setStatusHistory(List<DocStatusHstry> statusHistory) {
    this.statusHistory = statusHistory;
  }

  public byte[] getContent() {
    return content;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public Boolean getRedFlag() {
    return redFlag;
  }

  public void setRedFlag(Boolean redFlag) {
    this.redFlag = redFlag;
  }

  /** Same as {@link #setDocStorageTypeId(Long)}. */
  public void setStorageType(int storageType) {
    // The int is widened to a Long, so setStorageType(2) leaves docStorageTypeId at 2L, just as
    // setDocStorageTypeId(2L) would.
    this.docStorageTypeId = Long.valueOf(storageType);
  }
}
