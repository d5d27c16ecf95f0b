package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * TLS Server Thread
 * <p/>
 * Implements the TLS server socket that spawns request threads according to the incoming connections.
 */
public abstract class TlsServerThread
        extends Thread
{
    private AppContext context;
    private TlsServerContext serverSettings;

    /**
     * IP port where the server socket is bound
     */
    private int port;

    /**
     * IP address where the server socket is bound
     */
    private String bindAddress;
    /**
     * Specifies the maximum length of the queue of incoming connections on the socket
     */
    private int backlog;

    /**
     * Ends the accept loop when set
     */
    private boolean stopped;

    /**
     * TLS server socket used to collects TLS connection requests
     */
    private TlsServerSocket serverSocket;

    /**
     * @param context        server's operation context
     * @param serverSettings TLS server settings
     * @param port           port number where to bind the server socket
     * @param backlog        Maximum size of the TCP socket connection queue.
     * @param bindAddress    specifies what IP address to bind to (optional, can be set to null)
     */
    TlsServerThread(AppContext context, TlsServerContext serverSettings, int port, int backlog, String bindAddress)
    {
        this.context = context;
        this.serverSettings = serverSettings;
        this.port = port;
        this.bindAddress = bindAddress;
        this.backlog = backlog;

        // Read once at construction, so a later config change does not affect a running server.
        clientAuth = context.getTlsConfig().isClientAuthRequired();
    }

    public abstract void onServerStop();

    /**
     * Main class implementation, collects requests on the TLS socket and spawns a new thread for each of them.
     */
    @Override
    public void run()
    {
        try
        {
            if (bindAddress == null)
            {
                serverSocket = new TlsServerSocket(serverSettings, port, backlog);
            }
            else
            {
                serverSocket = new TlsServerSocket(serverSettings, port, backlog, InetAddress.getByName(bindAddress));
            }
            // Registered only after a successful bind.
            SocketThreadRegistry.register(serverSocket.getSocket(), getServiceName());
        }
        catch (Exception e)
        {
            Logger.logException(e, "SecPKI cannot proceed without its server port. " +
                    "SecPKI exits. Error when binding TLS server port " + port);
            // Without its port the whole process stops with exit code 16.
            System.exit(16);
            return;
        }

        // One connection per iteration. The loop never waits for a session thread to finish.
        while (!stopped)
        {
            Socket socket = null;

            try
            {
                socket = serverSocket.accept(context.getServerCredentials(), context.getTrustedCertificates(), clientAuth);

                Logger.logVerbose("Incoming TLS socket for port " + port +
                        " accepted. Will " + (clientAuth ? "" : "not ") + "request the client's certificate during the handshake."
                );

                createSessionThread(socket).start();
            }
            catch (Exception e)
            {
                Logger.logException(e, "Error when accepting TLS connection");

                // socket is non-null only when accept succeeded and creating or starting the
                // session thread failed.
                if (null != socket)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException ex)
                    {
                        Logger.logWarning("The TLS server port could not close the socket that has thrown exception in accept(): " + ex.getMessage());
                        Logger.logException(e);
                    }
                }

                try
                {
                    // The 10 ms pause keeps repeated accept failures from spinning the CPU.
                    sleep(10);
                }
                catch (InterruptedException ex)
                {
                    Logger.logWarning("Interrupted while waiting before the next TLS server port accept: " + ex.getMessage());
                }
            }
        }

        Logger.logWarning("Closing the TLS server socket.");

        try
        {
            // The socket is closed before onServerStop, so subclasses run their stop logic after
            // the port is released.
            serverSocket.close();
        }
        catch (IOException e)
        {
            Logger.logWarning("Could not close the TLS server socket: " + e.getMessage());
        }

        onServerStop();
    }

    protected abstract String getServiceName();

    /**
     * Enables client authentication using X509 certificate during TLS handshake.
     */
    private boolean clientAuth;

    abstract Thread createSessionThread(Socket socket);

    protected AppContext getContext()
    {
        return context;
    }
}
