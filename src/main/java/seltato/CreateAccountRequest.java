package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request for the createAccount service of the PIN-TAN server.
 */
public class CreateAccountRequest extends SecPKIRequest
{
  /**
   * Serialization version.
   */
  private static final long serialVersionUID = 100019L;

  /**
   * Name of the attribute account.
   */
  private String account3;

  /**
   * Name of the attribute password/pin.
   */
  private String pin3;

  /**
   * Constructor for class CreateAccountRequest.
   */
  public CreateAccountRequest()
  {
  }

  /**
   * Method for setting the account.
   */
  public void setAccount(String account)
  {
    // Held in its own field and returned by the getAccount override below.
    account3 = account;
  }

  @Override
  /**
   * Method for getting the account.
   */
  public String getAccount()
  {
    return account3;
  }

  /**
   * Method for setting the password/pin of the account.
   */
  public void setPin(String pin)
  {
    // The field is not transient, so the pin is part of the serialized request.
    pin3 = pin;
  }

  /**
   * Overrides the base getter so that it returns the pin set on this request.
   */
  @Override
  /**
   * Method for getting the password/pin of the account.
   */
  public String getPIN()
  {
    return pin3;
  }

  @Override
  /**
   * Method for getting the request name.
   *
   * @return request name.
   */
  public String getRequestName()
  {
    // Directly return name.
    return "welroren.secappserver.pintan.PINTANSecAppServer.createAccount";
  }

  /**
   * Unlike the admin requests, errors here are answered with a PinResponse.
   */
  @Override
  /**
   * Method for creating the error response of this request.
   */
  public SecPKIResponse getErrorResponse(int errorNumber, String errorString)
  {
    return new PinResponse(errorNumber, errorString);
  }
}
