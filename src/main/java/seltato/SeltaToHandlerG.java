package seltato;


import java.net.Socket;
/**
 * Declares no members of its own, so it behaves exactly like SeltaToRequestHandler.
 */
public class SeltaToHandlerG extends SeltaToRequestHandler
{
	public SeltaToHandlerG(AppContext context, SecAppServerThread requestSession, Socket socket) {
		super(context, requestSession, socket);
	}


}
