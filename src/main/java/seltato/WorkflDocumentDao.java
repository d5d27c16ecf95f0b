package seltato;

import welroren.workflow.bo.WorkflDocument;

/**
 * Request scoped {@link WorkflDocument} data access object.
 */
public interface WorkflDocumentDao extends EntityDao<WorkflDocument> {
  /**
   * Part of this DAO's contract in addition to the EntityDao operations.
   */
  void flush();
}
