/*
 * Names the server's getEmails operation as the request target and turns a failure status and
 * message into an EmailsErrorResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetEmailsRequest extends SecPKIRequest {

  private static final long serialVersionUID = 100001L;

  @Override
  public SecPKIResponse getErrorResponse(int status, String message) {
    return new EmailsErrorResponse(status, message);
  }

  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.EmailSecAppServer.getEmails";
  }
}
