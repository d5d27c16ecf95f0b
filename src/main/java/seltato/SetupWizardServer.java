/*
 * Accepts setup wizard sockets, logging the active connection count and wrapping each socket in a
 * SetupWizardConnection.
 */
package seltato;

import java.net.Socket;

public class SetupWizardServer extends WebServer
{
  public SetupWizardServer() throws StatusException
  {
    super( false, false );
  }
  
  @Override
  public String getServerType()
  {
    return "SetupWizard";
  }

  @Override
  protected ServerConnection createConnection( Socket socket )
  {
    Logger.logFine( "Create new SetupWizardWebServer-connection-object (current active connections: " + getConnectionCount() + ")" );
    return new SetupWizardConnection( this, socket );
  }
}
