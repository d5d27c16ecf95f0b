/*
 * Lists the access types a workflow can use, each described by a required text of at most 100
 * characters. The entity has no id column, and its attribute list holds only the description.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

/**
 * 
 * Workflow access types.
 * 
 */
@SuppressWarnings("serial")
public class WorkflAccessType extends Entity  {  
  private static final long serialVersionUID = 20200904001L;
  private Integer           typeCode;
  private static final String[] attributeNames = { "description" };

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public boolean hasIdColumn() {
    return false;
  }

  @Override
  public void validate() throws LookupException {
    final String description = getDescription();
    // A null description fails as missing before its length is read; a description of 100
    // characters passes and one of 101 fails.
    if (description == null)
      throw new LookupException(this, "Description", BoErrorType.MISSING);

    if (description.length() > 100)
      throw new LookupException(this, "Description", BoErrorType.TOO_LONG);
  }
  
  public Integer getTypeCode() {
    return typeCode;
  }
}
