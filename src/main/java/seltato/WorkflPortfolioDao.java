package seltato;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Request scoped data access object for {@link WorkflPortfolio} objects.
 */
public interface WorkflPortfolioDao extends EntityDao<WorkflPortfolio> {
}
