package seltato;

import java.net.Socket;

public class SetupWizardConnectionTestServer extends TlsWebServer
{
  public SetupWizardConnectionTestServer(boolean tls) throws StatusException
  {
    super(tls);
  }
  
  @Override
  public String getServerType()
  {
    return "SetupWizardConnectionTest";
  }
  
  @Override
  protected ServerConnection createConnection(Socket serverSocket)
  {
    // Connection count in the log is taken before the new connection is added.
    Logger.logFine( "Create new InstallerConnectionTestWebServer-connection-object (current active connections: "+getConnectionCount()+")" );
    return new SetupWizardConnectionTestConnection( this, serverSocket );
  }

  /**
   * A new TLS server authentication with the certificates of the settings, or the dummy Let's
   * Encrypt certificate when none fits; this server answers with it from now on.
   */
  public TlsServerContext createAuthentication() throws StatusException
  {
    final TlsServerContext authentication = new DummyFallbackTlsServer(AppContext.getInstance(), AppContext.getDefaultContext(),
        AppContext.getInstance().getConfig().getTlsSessionResumePeriod() * 1000L);
    setConnectionHandler(authentication);
    return authentication;
  }

  /** Same as {@link #setTlsConfig(TlsServerContext)}. */
  public void setConnectionHandler(TlsServerContext serverContext)
  {
    setTlsConfig(serverContext);
  }

  @Override
  protected int getPort(ServerOptions opts)
  {
    // Listens on the connection-test port from the options, not the regular server port.
    return opts.getConnectionTestPort();
  }
}
