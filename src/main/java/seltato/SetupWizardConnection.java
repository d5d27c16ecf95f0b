/*
 * Wraps one accepted socket of the setup wizard server, named after the server and its connection
 * id, and passes its requests to a SetupWizardRequestHandler.
 */
package seltato;

import java.net.Socket;

public class SetupWizardConnection extends ServerConnection
{
  public SetupWizardConnection( SetupWizardServer server, Socket socket )
  {
    super( server, socket );
    connectionId = "SetupWizard-Conn-" + connectionCounter;
    this.setName( server.getName() + ">" + this.getConnectionId() );
  }

  @Override
  protected HttpRequestHandler createRequest()
  {
    return new SetupWizardRequestHandler( this );
  }
}
