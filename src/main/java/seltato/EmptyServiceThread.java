/*
 * Request handler adding nothing beyond forwarding its constructor arguments to
 * SeltaToRequestHandler.
 */
package seltato;


import java.net.Socket;
public class EmptyServiceThread extends SeltaToRequestHandler
{
	public EmptyServiceThread(AppContext context, SecAppServerThread requestSession, Socket socket) {
		super(context, requestSession, socket);
	}

}
