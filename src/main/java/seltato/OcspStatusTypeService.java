/*
 * Business logic for OcspStatusType objects; apart from the constructor it only supplies fresh
 * empty instances via newBo to the base.
 */
package seltato;

import welroren.secpki.bo.OcspStatusType;

public class OcspStatusTypeService extends BusinessLogic<OcspStatusType> {

  public OcspStatusTypeService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  @Override
  protected OcspStatusType newBo() {
    return (new OcspStatusType());
  }
}
