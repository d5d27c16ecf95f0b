/*
 * A TLS server for timestamp requests: each accepted TLS socket gets a TimestampRequestThread that
 * receives the allowed address set given at construction.
 */
package seltato;

import java.net.InetAddress;
import java.net.Socket;
import java.util.HashSet;

public class TlsTimestampServer extends TlsServerThread
{
    private AppContext appContext;
    private HashSet<InetAddress> allowedAddresses;

    public TlsTimestampServer(AppContext context, TlsServerContext serverSettings, int port, int backlog, String bindAddress, HashSet<InetAddress> allowedAddresses)
    {
        super(context, serverSettings, port, backlog, bindAddress);
        this.appContext = context;
        this.allowedAddresses = allowedAddresses;
    }

    @Override
    protected String getServiceName()
    {
        return "TLS timestamp service";
    }

    @Override
    public void onServerStop()
    {

    }

    @Override
    public Thread createSessionThread(Socket socket)
    {
        // Non-TLS sockets are rejected; a valid socket is then passed on as a plain Socket,
        // without a cast.
        if (!(socket instanceof TlsSocket))
        {
            throw new IllegalArgumentException("Session socket in TLS timestamp service thread is not a TLSSocket.");
        }

        Thread sessionThread = new TimestampRequestThread(socket, allowedAddresses, appContext);
        // The thread is named TSP- followed by the new thread's id and the creating thread's id.
        sessionThread.setName("TSP-" + ObjectIds.idOf(sessionThread) + ">" + ObjectIds.currentId());
        return sessionThread;
    }
}
