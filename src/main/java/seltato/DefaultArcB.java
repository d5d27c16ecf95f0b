package seltato;


import java.net.Socket;
/**
 * Adds nothing, so all behaviour comes from SeltaToRequestHandler.
 */
public class DefaultArcB
        extends SeltaToRequestHandler
{
    public DefaultArcB(AppContext context, SecAppServerThread requestSession, Socket socket) {
        super(context, requestSession, socket);
    }

}
