package seltato;

import welroren.workflow.bo.WorkflDocTmplt;

/**
 * Request scoped {@link WorkflDocTmplt} data access object.
 *
 */
public interface WorkflDocTmpltDao extends EntityDao<WorkflDocTmplt> {
  /**
   * Part of this DAO's contract in addition to the EntityDao operations.
   */
  void flush();
}
