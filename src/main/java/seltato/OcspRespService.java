/*
 * Business logic for OcspResp objects; apart from the constructor it only supplies fresh empty
 * instances via newBo.
 */
package seltato;

import welroren.bo.OcspResp;

public class OcspRespService extends BusinessLogic<OcspResp> {

  public OcspRespService(AppContext appContext, SecAppServerThread serverThread) {
    super(appContext, serverThread);
  }

  @Override
  protected OcspResp newBo() {
    return (new OcspResp());
  }
}
