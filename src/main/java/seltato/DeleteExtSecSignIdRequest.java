/*
 * Holds an external id and a user id for a delete operation, each set through its own setter, and
 * names that operation with a fixed string plus a matching error response type.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteExtSecSignIdRequest extends SecPKIRequest {
  private static final long serialVersionUID = 100001L;

  /**
   * Both fields stay null until set, and neither setter checks its argument.
   */
  private String externalId;

  private Long userId;

  /**
   * @param entry
   *            the externalId to set
   */
  public void setExternalId(final String entry) {
    externalId = entry;
  }

  /**
   * @param id
   *            the userId to set
   */
  public void setUserId(final Long id) {
    userId = id;
  }

  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.PKIUserSecAppServer.deleteExtSecSignId";
  }

  @Override
  public SecPKIResponse getErrorResponse(final int errorNumber, final String description) {
    return new DeleteExtSecSignIdErrorResponse(errorNumber, description);
  }
}
