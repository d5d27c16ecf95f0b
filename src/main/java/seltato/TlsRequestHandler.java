package seltato;

import java.io.EOFException;

/**
 * TLS Request Handler
 * <p/>
 * Performs the TLS handshake of an accepted connection and starts the request thread.
 */
abstract class TlsRequestHandler extends Thread
{
    /**
     * TCP socket used by this thread object to exchange messages.
     */
    protected TlsSocket socket;

    /**
     * Server's operation context
     */
    protected AppContext context;

    /**
     * @param context server's operation context
     * @param socket accepted TLS socket
     */
    protected TlsRequestHandler(AppContext context, TlsSocket socket)
    {
        this.socket = socket;
        this.context = context;
    }

    /**
     * Performs the handshake on the TLS socket and starts the request thread
     */
    @Override
    public void run()
    {
        try
        {
            Logger.logDebug("incoming TLS request from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());

            SniForwarder forwarder = context.getSniForwarder();

            // set SNI forwarder if one is configured
            if (null != forwarder)
            {
                socket.setSniForwarder(forwarder);
            }

            // initiate handshake, a TlsRequestException hands the connection over to the SNI forwarder
            try
            {
                // getSession is called for its side effect of running the handshake.
                socket.getSession();
            }
            catch (TlsRequestException e)
            {
                forwarder.forward(
                    e.getServerName(),
                    e.getHandshakeData(),
                    e.getClientSocket(),
                    e.getClientInput());

                // The connection now belongs to the forwarder, so no request thread is started and
                // the socket is not closed here.
                return;
            }

            byte[] remotePKICert = null;

            // Only the first certificate, the peer's own, is passed on. The value stays null when
            // the client sent none.
            X509CertImpl[] peerCertificates = socket.getPeerCertificates();
            if (null != peerCertificates)
            {
                remotePKICert = peerCertificates[0].getEncoded();
            }

            // This thread ends once the request thread has started.
            createRequestThread(remotePKICert).start();
        }
        catch (EOFException e)
        {
            Logger.logDebug("Incomplete request: " + e.getMessage());
            try
            {
                socket.close();
            }
            catch (Exception ex)
            {
                Logger.logException(ex, "Could not close TLS connection");
            }
        }
        catch (Exception e)
        {
            Logger.logException(e, "Error when processing TLS connection");
            try
            {
                socket.close();
            }
            catch (Exception ex)
            {
                Logger.logException(ex, "Error when closing TLS connection");
            }
        }
    }

    /**
     * Implements the creation of a thread that implements the server logic at TLS protocol level
     *
     * @param remotePKICert TLS client certificate
     * @return a newly created not started tls request thread
     * @throws StatusException if the thread cannot be created
     */
    protected abstract Thread createRequestThread(byte[] remotePKICert) throws StatusException;
}
