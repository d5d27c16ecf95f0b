package seltato;


import java.net.Socket;
/**
 * Adds nothing, so all behaviour comes from SeltaToRequestHandler.
 */
public class DefaultArcA
        extends SeltaToRequestHandler
{
    public DefaultArcA(AppContext context, SecAppServerThread requestSession, Socket socket) {
        super(context, requestSession, socket);
    }

}
