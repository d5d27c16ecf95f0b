package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of the signature password change request; it carries only the error number and message.
 */
public class ChangeSignaturePasswordErrorResponse extends SecPKIResponse {
  private static final long serialVersionUID = 1L;

  /**
   * Leaves the error number and message at what the SecPKIResponse default constructor sets.
   */
  public ChangeSignaturePasswordErrorResponse() {
  }

  public ChangeSignaturePasswordErrorResponse(int errorNumber, String errorMessage) {
    super(errorNumber, errorMessage);
  }
}
