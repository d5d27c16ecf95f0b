package seltato;


import java.net.Socket;
/**
 * Adds nothing, so all behaviour comes from SeltaToRequestHandler.
 */
public class ArcPlaceholder extends SeltaToRequestHandler {
	public ArcPlaceholder(AppContext context, SecAppServerThread requestSession, Socket socket) {
		super(context, requestSession, socket);
	}

}
