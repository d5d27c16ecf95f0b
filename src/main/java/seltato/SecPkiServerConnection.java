/*
 * Connects to the one SecPKI server named by the first host and port entries of the options,
 * reports each finished request to the ProcessInfo context and loads certificate files through it.
 */
package seltato;

import java.io.IOException;
import java.io.Serializable;

import welroren.http.TCPHostPort;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPkiApiOptions;

/**
 * Connection to the SecPKI server.
 */
public
class SecPkiServerConnection
extends AbstractSecPkiClient
{
  private ProcessInfo client;

  /** Creates a connection to the SecPKI server configured in the given options. */
  public
  SecPkiServerConnection(ProcessInfo context, SecPkiApiOptions options)
  throws StatusException
  {
    super(options, context.getConnectionSettings(), context);
    client = context;

    initConnectionHandler();

    String secPkiHost = options.getSecAppServer(0);
    int port = options.getSecAppServerPort(0);

    // A null host or a negative port stops construction; port 0 is accepted.
    if (null == secPkiHost)
      throw new StatusException("No SecPKI host configured in the properties file and no document base available.");

    if (port < 0)
      throw new StatusException("No SecPKI port configured.");

    Logger.logInfo("SecPKI Server: " + secPkiHost  + ":" + port);

    setHosts( new TCPHostPort[]{ new TCPHostPort(secPkiHost, port) } );
  }

  @Override
  protected Serializable sendWithRetry(SecPKIRequest apiRequest, boolean fail) throws StatusException {
    try {
      return super.sendWithRetry(apiRequest, fail);
    } finally {
      // Placed in finally so the context hears of every request end, including ones that throw.
      client.requestFinished();
    }
  }

  @Override
  public
  byte[] downloadCertificate(String procName)
  throws IOException
  {
    return client.loadProcessFile(procName);
  } // end downloadCertificate


  @Override
  protected
  int adjustTlsMinorVersion(int tlsMinorVersion)
  {
    Logger.logWarning(
      "TLS version limited to 1.2 since client authentication is not implemented for TLS 1.3 in SecPKI-API yet.");

    // Caps the minor version at 3, which is TLS 1.2: 4, for TLS 1.3, becomes 3. The warning is
    // logged on every call, whether or not a cap applies.
    return Math.min(3, tlsMinorVersion);
  } // end adjustTlsMinorVersion



} // end class SecPkiServerConnection
