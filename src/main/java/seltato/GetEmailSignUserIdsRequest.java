/*
 * Names the e-mail signing user-id query on the server and wraps a failed call's status and
 * message in an EmailSignUserIdsErrorResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetEmailSignUserIdsRequest extends SecPKIRequest {

  private static final long serialVersionUID = 100003L;

  @Override
  public SecPKIResponse getErrorResponse(int status, String message) {
    return new EmailSignUserIdsErrorResponse(status, message);
  }

  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.EmailSecAppServer.reqGetEmailSignUserIds";
  }
}
