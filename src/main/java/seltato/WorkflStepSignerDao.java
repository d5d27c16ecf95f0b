package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * Request-scoped access to WorkflStepSigner records. Adds a lookup by workflow step to the
 * EntityDao operations.
 */
public interface WorkflStepSignerDao extends EntityDao<WorkflStepSigner> {

  /**
   * Retrieves all existing step signers that are bound to the given workflow
   * step.
   *
   * @param workflowStep workflow step where to search signers for
   * @return list of workflow step signer for the given workflow step
   * @throws ErrorCodeException if found and matching step signer could not be
   *                            read
   */
  List<WorkflStepSigner> getStepSigners(@NotNull WorkflowStep workflowStep)
      throws ErrorCodeException;
}
