/*
 * Business logic for CntReqStatusType objects: it passes context and session to the base class and
 * supplies new empty instances through newBo.
 */
package seltato;

import welroren.mobile.bo.CntReqStatusType;

public class CntReqStatusBl extends BusinessLogic<CntReqStatusType> {
  public CntReqStatusBl(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected CntReqStatusType newBo() {
    return new CntReqStatusType();
  }
}
