package seltato;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Adds signer lookups by step, portfolio, user and portfolio state on top of the EntityDao
 * operations.
 */
public interface WflPfStepSignerDao extends EntityDao<WflPfStepSigner> {
  /**
   * Loads the workflow portfolio step signer for specific workflow portfolio
   * step and workflow portfolio id.
   *
   * @param workflPfStepId id of the workflow portfolio step for which the
   *                       signers are to be returned
   * @param portfolioId    id of the workflow portfolio
   * @return list of workflow portfolio step signers that match the given
   * criteria
   */
  default List<WflPfStepSigner> findByStepAndPortfolio(Long workflPfStepId,
      Long portfolioId) throws DaoException {
    // Both ids must be set. A missing id fails with a DaoException before any pattern is built or
    // queried.
    if (workflPfStepId == null) {
      throw new DaoException("Cannot get workflow portfolio step signer for "
          + "workflow step id. Workflow portfolio step id is null.");
    }
    if (portfolioId == null) {
      throw new DaoException("Cannot get workflow portfolio step signer for "
          + "workflow step id. Workflow portfolio id is null.");
    }
    WflPfStepSigner pattern = new WflPfStepSigner();
    pattern.setWorkflPfStepId(workflPfStepId);
    pattern.setWorkflPortfolioId(portfolioId);
    return findMatching(pattern);
  }


  /**
   * Loads the active workflow portfolio step signers for specific workflow
   * portfolio step and workflow portfolio id.
   *
   * @param workflPfStepId id of the workflow portfolio step for which the
   *                       signers are to be returned
   * @param portfolioId    id of the workflow portfolio
   * @return list of workflow portfolio step signers that match the given
   * criteria
   */
  default List<WflPfStepSigner> findActiveByStepAndPortfolio(
      Long workflPfStepId, Long portfolioId)
      throws DaoException {
    if (workflPfStepId == null) {
      throw new DaoException("Cannot get workflow portfolio step signer for "
          + "workflow step id. Workflow portfolio step id is null.");
    }
    if (portfolioId == null) {
      throw new DaoException("Cannot get workflow portfolio step signer for "
          + "workflow step id. Workflow portfolio id is null.");
    }
    WflPfStepSigner pattern = new WflPfStepSigner();
    pattern.setWorkflPfStepId(workflPfStepId);
    pattern.setWorkflPortfolioId(portfolioId);
    // This active flag is the only difference from findByStepAndPortfolio.
    pattern.setActive(Boolean.TRUE);
    return findMatching(pattern);
  }


  /**
   * Retrieves all active workflow portfolio step signers by user and
   * workflow portfolio state.
   *
   * @param userIdIds       the ids of the users for which the signers are to
   *                        be returned
   * @param portfolioStates the workflow portfolio states to match
   * @return collection of matching workflow portfolio step signers
   */
  @NotNull
  default List<WflPfStepSigner> findActiveByPortfolioState(
      @NotNull Set<Long> userIdIds, Set<Long> portfolioStates)
      throws DaoException {

    // Both sets are required even though only userIdIds is annotated. Passing null throws
    // NullPointerException.
    Objects.requireNonNull(userIdIds, "getAllActiveWorkflowPortfolioStepSigner"
        + "ByPortfolioState: userIdIds must not be null");

    Objects.requireNonNull(portfolioStates, "getAllActiveWorkflowPortfolioStep"
        + "SignerByPortfolioState: portfolioStates must not be null");

    // If either set is empty, an empty list is returned and no query is run.
    if (userIdIds.isEmpty() || portfolioStates.isEmpty()) {
      return Collections.emptyList();
    }

    WorkflPortfolio workflPortfolio = new WorkflPortfolio();
    workflPortfolio.setSelectListPattern(new WorkflPortfolio());

    WflPfStepSigner wflPfStepSigner = new WflPfStepSigner();
    wflPfStepSigner.setActive(Boolean.TRUE);

    try {
      workflPortfolio.addInCondition("portfolioState", 12, portfolioStates);
      wflPfStepSigner.addInCondition("userIdId", 12, userIdIds);
      // Joining on workflpfstepid applies the portfolio state condition to the portfolio of each
      // signer's step.
      wflPfStepSigner.addJoin(workflPortfolio, new String[]{"workflpfstepid"},
          new String[]{"workflpfstepid"});
    } catch (BoException e) {
      // The error message names the user ids, not the portfolio states.
      throw new DaoException("Error while building pattern to get all workflow "
          + "portfolio step signers by portfolio state for userIdId "
          + userIdIds, e);
    }

    // Only the signer pattern is passed. The portfolio condition goes with it through the join
    // added above.
    return findMatching(wflPfStepSigner);
  }
}
