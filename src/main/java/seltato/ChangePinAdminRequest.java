package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for the changePinAdmin service of the PIN-TAN admin server.
 */
public class ChangePinAdminRequest extends SecPKIRequest
{
  /**
   * Serialization version.
   */
  private static final long serialVersionUID = 20190614001L;

  /**
   * Name of the attribute account.
   */
  private String account2;

  /**
   * Name of the attribute password/pin.
   */
  private String pin2;

  /**
   * Constructor for class ChangePinAdminRequest.
   */
  public ChangePinAdminRequest()
  {
  }

  /**
   * Method for setting the account.
   */
  public void setAccount(String account)
  {
    // Held in its own field and returned by the getAccount override below.
    account2 = account;
  }

  /**
   * The annotation sits before the Javadoc, but it still applies to getAccount.
   */
  @Override
  /**
   * Method for getting the account.
   */
  public String getAccount()
  {
    return account2;
  }

  /**
   * Method for setting the password/pin of the account.
   */
  public void setPin(String pin)
  {
    pin2 = pin;
  }

  /**
   * A fixed service name of the admin server, independent of any request data.
   */
  @Override
  /**
   * Method for getting the request name.
   *
   * @return request name.
   */
  public String getRequestName()
  {
    // Directly return name.
    return "welroren.secappserver.pintan.PINTANAdminSecAppServer.changePinAdmin";
  }

  @Override
  /**
   * Method for creating the error response of this request.
   */
  public SecPKIResponse getErrorResponse(int errorNumber, String errorString)
  {
    // Errors of this request are answered with a PinTanAdminResponse.
    return new PinTanAdminResponse(errorNumber, errorString);
  }

}
