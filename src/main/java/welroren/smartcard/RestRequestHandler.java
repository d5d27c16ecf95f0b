package welroren.smartcard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import seltato.AppContext;
import seltato.FileUtil;
import seltato.HttpRequest3;
import seltato.Logger;
import seltato.SecureFileUtil;
import seltato.ServerOptions;
import seltato.StatusException;

/**
 * Handles a REST request of the card administration (SecCardAdmin) that came in on its own port
 * (see seltato.RestServerThread): the request is passed to the REST interface of the server's
 * SecSign ID server, where the card, card reader and profile resources are, and its answer returned.
 * One request is handled per connection.
 */
public class RestRequestHandler
{
  /**
   * This flag is only stored. The static handle method takes its debug files as parameters
   * instead.
   */
  private final boolean debugEnabled;

  /**
   * @param debugEnabled whether requests and responses are copied to the debug folder
   */
  public RestRequestHandler(boolean debugEnabled)
  {
    this.debugEnabled = debugEnabled;
  }

  /**
   * Reads one HTTP request, has the web server's REST interface answer it and writes the answer.
   *
   * @param debugRequestFile the file to copy the request to, or null
   * @param debugResponseFile the file to copy the response to, or null
   */
  public static void handle(InputStream in, OutputStream out, File debugRequestFile, File debugResponseFile)
    throws StatusException, IOException
  {
    // The header is parsed from the stream first and the body read from the same stream after it.
    // Swapping the two would read header bytes as body.
    HttpRequest3 request = new HttpRequest3(in);
    request.readBody(in);
    byte[] body = request.getBody();
    // writeFile starts the debug copy with the request line and the body is appended after it.
    // Headers are not copied, so Authorization and Cookie values stay out of the file.
    if (null != debugRequestFile)
      FileUtil.writeFile(debugRequestFile, (request.getRequestLine() + "\r\n").getBytes(StandardCharsets.UTF_8));
    if (null != debugRequestFile && null != body)
      SecureFileUtil.appendToFile(debugRequestFile, body);

    ServerOptions options = AppContext.getInstance().getServerOptions();
    // A port of zero or less counts as not started. The request is refused before any connection
    // is opened.
    if (options.getSecSignIdServerPort() <= 0)
      throw new StatusException("The SecSign ID server, whose REST interface answers the card administration, is not started.");
    // Without a bind address the loopback address is used.
    String host = null == options.getSecSignIdServerBindAddress() ? "127.0.0.1" : options.getSecSignIdServerBindAddress();
    // The raw path and query are passed on as received, so their percent-encoding is kept.
    URL url = new URL((options.isSecSignIdServerTls() ? "https://" : "http://") + host + ":" + options.getSecSignIdServerPort() + request.getRawPath()
      + (null == request.getQuery() ? "" : "?" + request.getQuery()));
    Logger.logVerbose("Card administration REST request " + request.getMethod() + " " + url);

    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(request.getMethod());
    // Only these headers are passed on. Host and the rest are left to HttpURLConnection.
    for (String name : new String[] { "Accept", "Content-Type", "Cookie", "Authorization", "X-CSRF-Token" })
    {
      if (null != request.getHeader(name))
        connection.setRequestProperty(name, request.getHeader(name));
    }
    // A missing or empty body opens no output stream.
    if (null != body && body.length > 0)
    {
      connection.setDoOutput(true);
      try (OutputStream requestBody = connection.getOutputStream())
      {
        requestBody.write(body);
      }
    }
    // getResponseCode sends the request. Below 400 the input stream is read. From 400 on,
    // getInputStream would throw, so the error stream is read, and a null error stream gives an
    // empty body.
    int status = connection.getResponseCode();
    InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    byte[] responseBody = null == answer ? new byte[0] : answer.readAllBytes();

    // The status line is always written as HTTP/1.1. A missing reason phrase leaves it empty after
    // the status code.
    StringBuilder header = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
      .append(null == connection.getResponseMessage() ? "" : connection.getResponseMessage()).append("\r\n");
    for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet())
    {
      String name = field.getKey();
      // The null key holds the upstream status line, already written above. The body was read in
      // full, so Transfer-Encoding and Content-Length are recomputed below. Connection is dropped
      // because only one request is served per connection.
      if (null == name || name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Content-Length")
        || name.equalsIgnoreCase("Connection"))
        continue;
      for (String value : field.getValue())
        header.append(name).append(": ").append(value).append("\r\n");
    }
    header.append("Content-Length: ").append(responseBody.length).append("\r\nConnection: close\r\n\r\n");
    // ISO-8859-1 maps each header character to exactly one byte.
    byte[] headerBytes = header.toString().getBytes(StandardCharsets.ISO_8859_1);

    // The client gets the answer before the debug copy is written. A failing debug write still
    // throws, but only after the answer is sent.
    out.write(headerBytes);
    out.write(responseBody);
    out.flush();
    if (null != debugResponseFile)
    {
      FileUtil.writeFile(debugResponseFile, headerBytes);
      SecureFileUtil.appendToFile(debugResponseFile, responseBody);
    }
  }
}
