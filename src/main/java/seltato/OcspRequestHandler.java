package seltato;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.util.HashSet;

/**
 * Instances of this class are active threads to handle the incoming open
 * socket connection of a newly arrived client in the server's listener
 * thread for OCSP request.
 *
 */
class OcspRequestHandler extends Thread
{

   private Socket socket;
   private AppContext serverContext;
   private HashSet<InetAddress> allowedAddresses;


   /**
    * Initializes the request handler thread with the given open socket.
    *
    * @param socket the TCP socket with which the client connected to this server
    * @param allowedAddresses the addresses of the clients whose requests are accepted
    * @param serverContext the application context
    */
   public OcspRequestHandler(Socket socket, HashSet<InetAddress> allowedAddresses, AppContext serverContext)
   {
      this.socket = socket;
      this.serverContext = serverContext;
      this.allowedAddresses = allowedAddresses;
   }


   /**
    * Runs the processor for the incoming OCSP request in this thread.
    */
   @Override
   public void run()
   {
      Connection externalDbConn = null;
      try
      {
         Logger.logDebug("Incoming OCSP request from " +
                         socket.getInetAddress().getHostAddress() + ":" +
                         socket.getPort());

         BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
         OutputStream out = socket.getOutputStream();

         // get a database connection from the app context
         externalDbConn = serverContext.getExternalDbConnection();
         // The request scope must exist before the connection is registered in it, so the
         // processor can look up the connection through the registry.
         SecPkiSessionRegistry.getInstance().ensureRequestScope();
         SecPkiSessionRegistry.getInstance().registerRequestScoped(Connection.class, externalDbConn);

         // and process the incoming request on the socket connection
         new OcspRequestProcessor(in,
                                  out,
                                  socket.getInetAddress(),
                                  allowedAddresses,
                                  serverContext,
                                  externalDbConn);
         // The commit comes before the socket is closed, and only after the processor returned
         // without throwing.
         serverContext.commitConnection(externalDbConn);
         this.socket.close();
      }
      catch (ThreadDeath td)
      {
         // ThreadDeath is rethrown so the Throwable catch below does not swallow it.
         throw td;
      }
      catch (Throwable e)
      {
         // This also runs when the failure came before a connection was obtained, so
         // externalDbConn may still be null here.
         serverContext.rollbackConnection(externalDbConn,
                                          "Error when processing OCSP request connection",
                                          e);
         try
         {
            this.socket.close();
         }
         catch (Exception ex)
         {
            Logger.logException(ex, "Error when closing OCSP request connection");
         }
      }
      finally
      {
         // Release runs on every path, including when no connection was obtained.
         serverContext.releaseConnection(externalDbConn);
      }
   }


}
