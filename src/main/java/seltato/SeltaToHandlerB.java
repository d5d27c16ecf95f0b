package seltato;


import java.net.Socket;
/**
 * Declares no members of its own, so it behaves exactly like SeltaToRequestHandler.
 */
public class SeltaToHandlerB extends SeltaToRequestHandler
{
	public SeltaToHandlerB(AppContext context, SecAppServerThread requestSession, Socket socket) {
		super(context, requestSession, socket);
	}


}
