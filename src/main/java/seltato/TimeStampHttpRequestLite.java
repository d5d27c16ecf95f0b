package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * This class creates an HTTP POST request that contains a timestamp request.
 *
 */
public class TimeStampHttpRequestLite extends seltato.CodeGrantExchange
{
  /**
   * Creates an HTTP request with the content type of a timestamp query.
   *
   * @param tsaUrl   Server which to contact.
   * @param connectTimeout Connect timeout in millis.
   * @param userParams User parameters (e.g. for certificate login).
   * @param content The timestamp request to send.
   * @throws java.net.MalformedURLException The URL is not valid.
   * @throws java.io.IOException There was a connection problem.
   * @throws seltato.StatusException The request failed.
   */
  public TimeStampHttpRequestLite(String tsaUrl, int connectTimeout,
      Map<String, String> userParams, byte[] content)
    throws MalformedURLException, IOException, StatusException
  {
    // Uses the same timestamp query media type as TimeStampHttpRequest, but has no session cache,
    // read timeout or flags. The last argument is null.
    super(tsaUrl, connectTimeout, userParams, content, "application/timestamp-query", null);
  }
}
