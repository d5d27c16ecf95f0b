/*
 * Business logic for IncrHashTreeMsg objects; beyond the constructor it only supplies newBo, which
 * gives the generic base a fresh empty instance.
 */
package seltato;

import welroren.secpki.bo.IncrHashTreeMsg;

public class IncrHashTreeMsgService extends BusinessLogic<IncrHashTreeMsg> {

  /**
   * Standard constructor
   */
  public IncrHashTreeMsgService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  @Override
  protected IncrHashTreeMsg newBo() {
    return (new IncrHashTreeMsg());
  }
}
