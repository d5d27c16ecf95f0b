/*
 * Business logic for OrgCACheckConf objects; apart from the constructor it only implements newBo,
 * which returns a new empty OrgCACheckConf for the generic base class.
 */
package seltato;

import welroren.secpki.bo.OrgCACheckConf;

/**
 * Service for OrgCACheckConf.
 *
 */
public class OrgCACheckConfService extends BusinessLogic<OrgCACheckConf> {
  
  /**
   * Standard constructor.
   */
  public OrgCACheckConfService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  @Override
  protected OrgCACheckConf newBo() {
    return (new OrgCACheckConf());
  }
}
