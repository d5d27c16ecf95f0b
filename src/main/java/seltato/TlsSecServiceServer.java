/*
 * A TLS server that gives each accepted socket to a new TlsRequestThread, along with this server's
 * key alias.
 */
package seltato;

import java.net.Socket;

public class TlsSecServiceServer
        extends TlsServerThread
{
    private static TlsSecServiceServer instance;
    private String keyAlias;

    TlsSecServiceServer(AppContext context, TlsServerContext serverSettings, int port, int backlog, String bindAddress)
    {
        super(context, serverSettings, port, backlog, bindAddress);
    }

    @Override
    protected String getServiceName()
    {
        return "TLS SecService";
    }

    @Override
    public void onServerStop()
    {
        // Clears the static instance field when the accept loop ends.
        instance = null;
    }

    @Override
    final Thread createSessionThread(Socket socket)
    {
        // A socket that is not a TlsSocket is rejected with an IllegalArgumentException.
        if (!(socket instanceof TlsSocket))
        {
            throw new IllegalArgumentException("Session socket in TLSSecServiceThread is not a TLSSocket.");
        }

        Thread sessionThread = new TlsRequestThread(getContext(), (TlsSocket) socket, keyAlias);
        sessionThread.setName("Tls-" + ObjectIds.idOf(sessionThread) + ">" + ObjectIds.currentId());
        return sessionThread;
    }
}
