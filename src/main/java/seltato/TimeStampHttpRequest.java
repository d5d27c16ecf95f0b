package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * This class creates an HTTP POST request that contains a timestamp request.
 *
 */
public class TimeStampHttpRequest extends seltato.HttpRequest2
{
  /**
   * Creates an HTTP request with the content type of a timestamp query.
   *
   * @param tsaUrl   Server which to contact.
   * @param sessionCache The TLS session cache.
   * @param connectTimeout Connect timeout in millis.
   * @param readTimeout Read timeout in millis.
   * @param flags A bitwise 'or' of connection parameters.
   * @param userParams User parameters (e.g. for certificate login).
   * @param content The timestamp request to send.
   * @throws java.net.MalformedURLException The URL is not valid.
   * @throws java.io.IOException There was a connection problem.
   */
  public TimeStampHttpRequest(String tsaUrl, seltato.TlsSessionCache sessionCache,
      int connectTimeout, int readTimeout, int flags, Map<String, String> userParams,
      byte[] content)
    throws MalformedURLException, IOException
  {
    // Sends the body with the RFC 3161 media type application/timestamp-query. The positional
    // null, true and false arguments are passed to HttpRequest2 unchanged.
    super(tsaUrl, sessionCache, connectTimeout, readTimeout, null, true, flags,
      userParams, content, "application/timestamp-query", false);
  }
}
