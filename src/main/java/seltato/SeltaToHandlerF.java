package seltato;


import java.net.Socket;
/**
 * Declares no members of its own, so it behaves exactly like SeltaToRequestHandler.
 */
public class SeltaToHandlerF extends SeltaToRequestHandler
{
	public SeltaToHandlerF(AppContext context, SecAppServerThread requestSession, Socket socket) {
		super(context, requestSession, socket);
	}


}
