/*
 * A server connection that answers SecPKI API requests over HTTP. Each incoming request is handled
 * by a SecSignIdWebServer, and a response given to sendObjects is serialized into a byte buffer
 * rather than written to the socket. getRequest returns that buffer, so it may be called only
 * after sendObjects has succeeded. Each sendObjects call replaces the previous response.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import welroren.secpki.api.SecPKIResponse;

public class SecSignIdConnection extends ServerConnection
{
  private byte[] responseBytes;
  
  public SecSignIdConnection(final SessionServer server, final Socket socket)
  {
    super(server, socket);
    // The id is numbered from the inherited connectionCounter, and the name joins the server name
    // and this id; for example, server "S" with counter 3 gives "S>SecSignID-Conn-3".
    super.connectionId = "SecSignID-Conn-" + connectionCounter;
    super.setName(server.getName() + ">" + getConnectionId());
  }
  
  @Override
  protected HttpRequestHandler createRequest()
  {
    return new SecSignIdWebServer(this);
  }

  public String runCreateDbTables()
  {
    return "SecSign ID Server Connection";
  }
  
  @Override
  public void sendObjects(final SecPKIResponse request) throws StatusException
  {
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    try
    {
      writeResponse(request, false, o);
      
      this.responseBytes = o.toByteArray();
    }
    catch (final Exception e)
    {
      throw new StatusException("Could not write the SecPKI API response into a byte array for HTTP: " + e.getMessage(), e);
    }
  }

  /**
   * The requests of this connection that are being handled now.
   */
  public List<SecSignIdWebServer> getRequests()
  {
    final List<SecSignIdWebServer> requests = new ArrayList<SecSignIdWebServer>();
    // Copies the matching handlers under the active-request collection's lock, so the caller gets
    // a snapshot it can iterate without holding that lock.
    synchronized (getActiveRequests())
    {
      for (final HttpRequestHandler request : getActiveRequests())
      {
        if (request instanceof SecSignIdWebServer)
        {
          requests.add((SecSignIdWebServer) request);
        }
      }
    }
    return requests;
  }

  public byte[] getRequest()
  {
    // Throws NullPointerException until a response has been written.
    Objects.requireNonNull(this.responseBytes, "There is no SecPKI API response to sent via HTTP.");
    return this.responseBytes;
  }
}
