package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Failures come back as ErrorResponse; the request is dispatched by the fully qualified
 * server method name.
 */
public class DataProcessSubTreeRequest extends SecPKIRequest {

  private static final long serialVersionUID = 100003L;

  @Override
  public SecPKIResponse getErrorResponse(int i, String s) {
    return new ErrorResponse(i, s);
  }

  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.PKIUserSecAppServer.getDataProcessSubTreeWithMaxDepthLimit";
  }
}
