/*
 * Binds the generic BusinessLogic data access to OcspType, adding nothing beyond supplying a fresh
 * OcspType.
 */
package seltato;

import welroren.bo.OcspType;

/**
 * The Dao for "OcspType".
 */
public class OcspTypeDao extends BusinessLogic<OcspType> {

  public OcspTypeDao(AppContext appContext, SecAppServerThread session) {
    super(appContext, session);
  }

  @Override
  protected OcspType newBo() {
    return new OcspType();
  }
}
