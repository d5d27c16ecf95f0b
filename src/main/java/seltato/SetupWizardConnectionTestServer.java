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

  @Override
  protected int getPort(ServerOptions opts)
  {
    // Listens on the connection-test port from the options, not the regular server port.
    return opts.getConnectionTestPort();
  }
}
