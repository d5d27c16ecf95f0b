/*
 * Binds the generic BusinessLogic base to OrgInheritType by supplying new instances through newBo,
 * and adds nothing else.
 */
package seltato;

import welroren.bo.OrgInheritType;

public class OrgInheritTypeDao extends BusinessLogic<OrgInheritType> {
  public OrgInheritTypeDao(AppContext appContext, SecAppServerThread session) {
    super(appContext, session);
  }

  @Override
  protected OrgInheritType newBo() {
    return new OrgInheritType();
  }
}
