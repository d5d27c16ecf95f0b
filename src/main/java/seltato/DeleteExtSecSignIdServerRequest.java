/*
 * Holds one server id for a delete operation, with a fixed operation name and a matching typed
 * error response.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteExtSecSignIdServerRequest extends SecPKIRequest {
  private static final long serialVersionUID = 100001L;

  /**
   * Boxed Long, so it is null until setServerId runs, and the setter accepts null as well.
   */
  private Long serverId;

  /**
   * @param id
   *            the server id to set
   */
  public void setServerId(final Long id) {
    serverId = id;
  }

  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.PKIUserSecAppServer.deleteExtSecSignIdServer";
  }

  @Override
  public SecPKIResponse getErrorResponse(final int errorNumber, final String description) {
    return new DeleteExtSecSignIdServerErrorResponse(errorNumber, description);
  }
}
