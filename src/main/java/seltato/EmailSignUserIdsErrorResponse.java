package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Error response of the e-mail sign user id request; it carries only the error number and message.
 */
public class EmailSignUserIdsErrorResponse extends SecPKIResponse {
  private static final long serialVersionUID = 1L;

  public EmailSignUserIdsErrorResponse() {
  }

  public EmailSignUserIdsErrorResponse(int errorNumber, String errorMessage) {
    // Passes the error number and message unchanged to the base response.
    super(errorNumber, errorMessage);
  }
}
