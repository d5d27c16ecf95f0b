/*
 * Configuration of one organisation-wide folder: its name, description and audit fields, plus the
 * can-read, can-write, can-delete, can-upload and can-download columns. The row is keyed by
 * globalFolderId, which is not generated. validate requires globalFolderId together with orgId and
 * a name within 255 characters. The description and the creation and change audit values are kept
 * in fields of this class, which override the Entity accessors.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;

public class GlobalFolderConf extends Entity {

  private static final long serialVersionUID = 202507210001L;
  private static final String[] attributeNames = {
    "globalFolderId",
    "name",
    "description",
    "orgId",
    "dateCreated",
    "createdBy",
    "dateChanged",
    "modifiedBy",
    "canRead",
    "canWrite",
    "canDelete",
    "canUpload",
    "canDownload"
  };

  private Long globalFolderId;
  private String description;
  private Long orgId;
  private Date dateCreated;
  private Long createdBy;
  private Date dateChanged;
  private Long modifiedBy;

  @Override
  public String getKeyColumns() {
      // Use globalFolderId as the primary key
      return "globalFolderId";
  }

  /**
   * Because the key is not generated, globalFolderId has to come with the object, and validate
   * enforces its presence with checkNotNull.
   */
  @Override
  public boolean isIdGenerated() {
    return false;
  }

  @Override
  public void validate() throws LookupException {
    checkNotNull("globalFolderId", getGlobalFolderId());
    checkNotNull("orgId", getOrgId());
    checkRequiredLength("name", getName(), 255);
  }

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  public Long getGlobalFolderId() {
    return globalFolderId;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  public Long getOrgId() {
    return orgId;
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

  @Override
  public String toString() {
    // Uses the inherited getId, not globalFolderId. For the name Shared and id 7 the result is
    // Shared(id:7), and a null name prints as null.
    return getName() 
            + "(id:" + getId() + ")";
  }

}
