package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for the getPinErrorHistory service of the PIN-TAN admin server.
 */
public class PinErrorHistoryRequest extends SecPKIRequest 
{
  /**
   * Serialization version.
   */
  private static final long serialVersionUID = 100012L;

  /**
   * Account whose PIN error history is requested.
   */
  private String account4;

  /**
   * Constructor for class PinErrorHistoryRequest.
   */
  public PinErrorHistoryRequest() 
  {
  }  
  
  /**
   * Method for setting the account.
   */
  public void setAccount (String account) 
  {
    // Held in its own field; the request name below is fixed.
    account4 = account;
  }  
  
  /**
   * Method for getting the request name.
   * @return Request name.
   */
  @Override
  public String getRequestName ()
  {
    // Directly return name.
    return "welroren.secappserver.pintan.PINTANAdminSecAppServer.getPinErrorHistory";
  }
  
  /**
   * Method for creating the error response of this request.
   */
  @Override
  public SecPKIResponse getErrorResponse(int errorNumber, String errorString) 
  {
    // Errors of this request are answered with a PinErrorResponse.
    return new PinErrorResponse (errorNumber, errorString);
  }
}
