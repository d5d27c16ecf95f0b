package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * <p>En webbserver som kan köras i TLS-läge (HTTPS).</p>
 */
public class TlsWebServer extends WebServer
{
  /* TLS-serversocketen */
  private TlsServerSocket server;
  /* Tillåten lägsta TLS version */
  private int minVersion;
  /* Maximalt TLS version */
  private int maxVersion;
  /* TLS mode */
  private boolean tls;
  /* Porten som denna server hänger på */
  private int boundPort;

  /**
   * Konstruktor. 
   * 
   * @param serverclass
   *          Booleskt värde för om detta är en secure server. 
   * @throws StatusException
   */
  public TlsWebServer(boolean serverclass) throws StatusException
  {
    // Any overridden method the superclass constructor calls runs while tls is still false and the
    // version fields are 0.
    super(serverclass);
    this.tls = serverclass;
    // Minor TLS versions are read once here and passed to every accept.
    minVersion = getSettings().getTlsMinVersionMinor();
    maxVersion = getSettings().getTlsMaxVersionMinor();
  }

  /* Binder en TLS-serversocket om tls är satt, annars basklassens socket */
  @Override
  protected void bindServerSocket(int port, boolean tls) throws StatusException
  {
    // boundPort is recorded in both modes but is used only in the TLS log message.
    this.boundPort = port;
    // This parameter shadows the tls field.
    if (tls)
    {
      // Variables used for binding info...
      String bindaddr = getBindAddress(getSettings());

      // Skapar socketen och registrerar den med servertypen.
      try
      {
        if (bindaddr == null)
          server = new TlsServerSocket(AppContext.getInstance().getKeyProvider(), port);
        else
          server = new TlsServerSocket(AppContext.getInstance().getKeyProvider(), port, 0, InetAddress.getByName(bindaddr));

        // getServerType returns "TLSWebServer" only when the tls field is set.
        SocketThreadRegistry.register(server.getServerSocket(), getServerType());
      }
      catch (Exception ex)
      {
        // Any failure, including an unresolvable bind address, becomes a StatusException that
        // keeps the cause.
        throw new StatusException("Could not start the TLS web server : " + ex.getMessage(), ex);
      }
    }
    else
      super.bindServerSocket(port, tls);
  }

  /**
   * Accepterar nästa inkommande anslutning.
   * 
   * @param tls
   *          Om en TLS-anslutning ska accepteras.
   */
  @Override
  protected Socket acceptSocket(boolean tls) throws IOException
  {
    if (tls)
    {
      // Vi kollar om vi måste begära certifikat av anroparen
      boolean requestCertificate = AppContext.getInstance().getTlsConfig().isClientAuthRequired();
      TlsSocket socket;
      Logger.logFine("Waiting for the next incoming TLS web server connection.");
      try
      {
        // Client-auth is read on every accept, so a changed setting applies from the next
        // connection.
        socket = server.accept(minVersion, maxVersion, requestCertificate);
      }
      catch (Exception ex)
      {
        // Wrapped to fit the IOException signature, keeping the cause.
        throw new IOException("Could not establish a web server TLS connection, due to: " + ex.getMessage(), ex);
      }
      
      Logger.logVerbose("Incoming TLS socket for port " + boundPort + " accepted. Will " + (requestCertificate ? "" : "not ") + "request the client's certificate during the handshake.");

      return socket;
    }
      
    return super.acceptSocket(tls);
  }

  @Override
  protected int getPort(ServerOptions opt)
  {
    if (tls)
      return opt.getWebServerTlsPort();
    
    return super.getPort(opt);
  }

  @Override
  protected String getBindAddress(ServerOptions opt)
  {
    if (tls)
      return opt.getWebServerTlsAddress();
    
    return super.getBindAddress(opt);
  }

  @Override
  public String getServerType()
  {
    if (tls)
      return "TLSWebServer";
    
    return super.getServerType();
  }

  @Override
  protected boolean isSecure()
  {
    return tls;
  }

  /* Setter */
  public void setTlsConfig(TlsServerContext ctx)
  {
    // server is assigned only when bound in TLS mode, so that binding must happen before this is
    // called.
    server.setTlsConfig(ctx);
  }

  /* Getter */
  public TlsServerContext getTlsConfig()
  {
    return server.getTlsConfig();
  }
}
