package seltato;

import welroren.workflow.bo.WorkflPfMailPattrn;

/**
 * The mail patterns chosen for a workflow portfolio (WorkflPfMailPattrn).
 */
public class PortfolioDataDao extends BusinessLogic<WorkflPfMailPattrn> {

  public PortfolioDataDao(final AppContext context, final SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WorkflPfMailPattrn newBo() {
    return new WorkflPfMailPattrn();
  }
}
