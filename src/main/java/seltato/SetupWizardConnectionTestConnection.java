/*
 * Wraps one accepted socket of the connection test server and gives each request to a
 * SetupWizardConnectionTestHandler, which only replies with a fixed marker text.
 */
package seltato;

import java.net.Socket;

public class SetupWizardConnectionTestConnection extends ServerConnection
{
  public SetupWizardConnectionTestConnection( SetupWizardConnectionTestServer conn, Socket client )
  {
    super( conn, client );
    connectionId = "SetupWizardConnectionTest-Conn-" + connectionCounter;
    this.setName( conn.getName() + ">" + this.getConnectionName() );
  }

  @Override
  protected HttpRequestHandler createRequest()
  {
    return new SetupWizardConnectionTestHandler(this);
  }

}
