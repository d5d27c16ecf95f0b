/*
 * Handles one accepted timestamp connection on its own thread. It takes a pooled connection with
 * auto-commit off, runs TimestampRequestServlet on the socket's streams, commits and closes the
 * socket. On any failure it rolls back and closes the socket. The connection is returned to the
 * pool once it was obtained.
 */
package seltato;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

class TimestampRequestThread
        extends Thread
{
    private Socket socket;
    private AppContext context;
    private HashSet<InetAddress> allowedAddresses;

    /**
     * @param socket accepted TLS socket
     * @param allowedAddresses addresses passed on to the request processing
     * @param context server's operation context
     */
    public TimestampRequestThread(Socket socket, HashSet<InetAddress> allowedAddresses, AppContext context)
    {
        this.socket = socket;
        this.context = context;
        this.allowedAddresses = allowedAddresses;
    }

    /**
     * Reads the request from the TLS socket and dispatches its processing
     */
    @Override
    public void run()
    {
        // init db connection
        Connection connection = null;
        try
        {
            long time = System.currentTimeMillis();

            Logger.logDebug("Incoming time stamp request from " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
        
            // init streams
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();

            // Auto-commit is off so the servlet's work is committed once, after the request is
            // processed, or rolled back on error.
            connection = context.getConnectionPool().getConnection();
            connection.setAutoCommit(false);

            String protocolVersion = null;

            // Only a TlsSocket supplies this value; for any other socket, null goes to the org
            // lookup.
            if (socket instanceof TlsSocket)
            {
                protocolVersion = ((TlsSocket)socket).getProtocolVersion();
            }

            Long appOrgId = OrgConfigDao.getOrgIdByHostname(protocolVersion);

            // process the request
            new TimestampRequestServlet(input, output, socket.getInetAddress(), allowedAddresses, appOrgId, context, connection);

            // finish transaction commit
            connection.commit();

            socket.close();

            // The elapsed time covers processing, commit and closing the socket.
            time = System.currentTimeMillis() - time;
            Logger.logInfo("Forward timestamp request in " + time + " milliseconds processed.");
        }
        catch (ThreadDeath e)
        {
            // ThreadDeath is rethrown so that stopping the thread is not swallowed by the generic
            // handler below.
            throw e;
        }
        catch (Throwable e)
        {
            Logger.logException(e, "Error when processing time stamp request connection");
            try
            {
                Logger.logError("Rollback time stamp request processing thread due to: " + e.getMessage());
                // A rollback failure is only logged, and the socket is still closed afterwards.
                context.getConnectionPool().rollback(connection, e);
            }
            catch (SQLException ex)
            {
                Logger.logException(ex, "Rollback time stamp request processing thread failed");
            }

            try
            {
                socket.close();
            }
            catch (Exception ex)
            {
                Logger.logException(ex, "Error when closing time stamp request connection");
            }
        }
        finally
        {
            if (null != connection)
            {
                context.getConnectionPool().release(connection);
            }
        }
    }
}
