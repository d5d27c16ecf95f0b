/*
 * Describes a signature-password change as a request with no fields of its own, giving only a
 * fixed operation name and its own error response type.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for changing a user's signature password.
 */
public class ChangeSignaturePasswordRequest extends SecPKIRequest {

  private static final long serialVersionUID = 20200312001L;

  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.PKITrustcenterSecAppServer.changeSignaturePassword";
  }

  @Override
  public SecPKIResponse getErrorResponse(final int errorNumber, final String description) {
    return new ChangeSignaturePasswordErrorResponse(errorNumber, description);
  }
}
