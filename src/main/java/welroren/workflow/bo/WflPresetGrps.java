/*
 * Links a workflow preset to a generic user group as one row, identified by the pair of both ids,
 * with no separate id column. validate rejects a row when either id is null and checks the preset
 * id first, so a row missing both ids reports only WorkflowPresetId.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * Entity for preset group relations.
 */
public class WflPresetGrps extends Entity {
  private static final long     serialVersionUID      = 20220302001L;
  
  /** primary key: preset ID. */
  private Long workflowPresetId;
  
  /** primary key: generic user group ID. */
  private Long genericUserGroupId;

  /**
   * The two listed attributes are the same two ids that make up the composite key below.
   */
  private static final String[] attributeNames = { "WorkflowPresetId", "GenericUserGroupId" };

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public void validate() throws LookupException {
    if (getWorkflowPresetId() == null) 
      throw new LookupException(this, "WorkflowPresetId", BoErrorType.MISSING);
    if (getGenericUserGroupId() == null) 
      throw new LookupException(this, "GenericUserGroupId", BoErrorType.MISSING);
  }

  public Long getWorkflowPresetId() {
    return workflowPresetId;
  }

  public void setWorkflowPresetId(Long workflowPresetId) {
    this.workflowPresetId = workflowPresetId;
  }

  public Long getGenericUserGroupId() {
    return genericUserGroupId;
  }

  public void setGenericUserGroupId(Long genericUserGroupId) {
    this.genericUserGroupId = genericUserGroupId;
  }


  /**
   * The two column names joined by a comma form the composite key, so a row is identified by its
   * preset and group pair together.
   */
  @Override
  public String primaryKeyColumns() {
    return "workflowPresetId,genericUserGroupId";
  }


  /**
   * The entity has no generated id column; the composite key above is the row identity.
   */
  @Override
  public boolean hasIdColumn() {
    return false;
  }
}
