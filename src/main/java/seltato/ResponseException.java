package seltato;

/**
 * Wraps a response that the requesting client can handle with another exception context.
 */
public class ResponseException extends Exception
{
  /**
   * Wraps a response as an exception.
   * @param message exception message
   * @param response response to wrap
   */
  public ResponseException(String message, TresorResponse response)
  {
    super(message);
    // The response is kept so a handler can send it back to the client; null is not rejected here.
    this.response = response;
  }
  
  /**
   * Wraps a response as an exception.
   * @param message exception message
   * @param response response to wrap
   * @param cause cause of this exception
   */
  public ResponseException(String message, TresorResponse response, Throwable cause)
  {
    // The cause is passed to Exception so the chain stays intact.
    super(message, cause);
    this.response = response;
  }
  
  /**
   * Gets the wrapped response.
   * @return wrapped response
   */
  public TresorResponse getResponse()
  {
    return response;
  }

  private TresorResponse response;
}
