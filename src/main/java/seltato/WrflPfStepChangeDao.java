/*
 * Binds the generic BusinessLogic data access to WrflPfStepChange records by supplying fresh
 * instances from newBo.
 */
package seltato;

import welroren.workflow.bo.WrflPfStepChange;

public class WrflPfStepChangeDao extends BusinessLogic<WrflPfStepChange> {

  public WrflPfStepChangeDao(final AppContext context,
      final SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected WrflPfStepChange newBo() {
    return new WrflPfStepChange();
  }

}
