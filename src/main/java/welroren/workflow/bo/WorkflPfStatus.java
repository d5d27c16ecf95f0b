/*
 * Entity for a portfolio status whose one listed attribute is description; its names need not be
 * unique.
 */
package welroren.workflow.bo;

import seltato.Entity;

public class WorkflPfStatus
  extends Entity
{
  private static final long serialVersionUID = 20200821001L;
  private static final String[] attributeNames = { "description" };
  
  @Override
  public String[] defAttributes()
  {
    return attributeNames;
  }
  
  @Override
  public boolean isNameUnique()
  {
    return false;
  }
}
