/*
 * Listens on a TCP port for OCSP requesters and hands each accepted connection to its own
 * OcspRequestHandler thread. run binds the server socket once and registers it with
 * SocketThreadRegistry, then loops without end: accept, apply the configured socket timeout, build
 * a handler through createOcspHandler and start it. Every handler receives the same
 * allowedAddresses set and application context that this listener holds. A bind failure ends the
 * thread, while an accept or start failure only costs that one connection.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;

public class OcspResponderListener extends Thread
{

   private int port;
   private String bindAddress;
   /**
    * Maximum queue length of pending connections, passed to the ServerSocket constructor.
    */
   private int backlog;
   private AppContext serverContext;
   /**
    * The same set instance is handed to every handler, not a copy per connection.
    */
   private HashSet<InetAddress> allowedAddresses;


   public OcspResponderListener(int port,
                                int backlog,
                                String bindAddress,
                                AppContext serverContext,
                                HashSet<InetAddress> allowedAddresses)
   {
      this.port = port;
      this.bindAddress = bindAddress;
      this.backlog = backlog;
      this.serverContext = serverContext;
      this.allowedAddresses = allowedAddresses;
   }


   @Override
   public void run()
   {
      ServerSocket serverSocket;

      // bind the server socket
      try
      {
         // A null bind address binds to all local addresses; otherwise the name is resolved first,
         // and a resolution error lands in the bind failure branch below.
         if (bindAddress == null)
         {
            serverSocket = new ServerSocket(port, backlog);
         }
         else
         {
            serverSocket = new ServerSocket(port,
                                            backlog,
                                            InetAddress.getByName(bindAddress));
         }

         SocketThreadRegistry.register(serverSocket);

      }
      catch (Exception e)
      {
         Logger.logException(e, "Error when binding OCSP responderserver port");
         // Without a bound socket there is nothing to accept, so the thread ends here and binding
         // is not retried.
         return;
      }

      // get the timeout from the context
      int timeout = serverContext.getServerOptions().getSocketTimeout();

      // receive incoming connections from OCSP requesters
      while (true)
      {
         Socket socket = null;
         try
         {
            socket = serverSocket.accept();

            // set the receive timeout for this socket
            socket.setSoTimeout(timeout);

            // handshake and handle request
            Thread ocspHandler = createOcspHandler(socket);
            ocspHandler.start();
         }
         catch (Exception e)
         {
            Logger.logInfo("Error when accepting OCSP request connection: " + e);
            Logger.logException(e);

            // connection is not established yet, must close the socket by ourself here
            if (null != socket)
            {
               try
               {
                  socket.close();
               }
               catch (IOException ex)
               {
                  Logger.logWarning("The OCSP responder could not close the socket that has thrown exception in accept(): " +
                                    ex.getMessage());
                  Logger.logException(e);
               }
            }
            // do not close the serverSocket, just wait for the next request
            try
            {
               // The short pause keeps an accept that fails again and again from spinning the loop
               // at full speed.
               sleep(10);
            }
            catch (InterruptedException ex)
            {
               Logger.logWarning("Interrupted while waiting before the next time stamp server socket accept: " +
                                 ex.getMessage());
            }
         }
      }
   }


   /**
    * Hook to create an OcspRequestHandler.
    */
   public Thread createOcspHandler(Socket socket)
   {
      Thread ocspHandler = new OcspRequestHandler(socket, allowedAddresses, serverContext);
      ocspHandler.setName("OCSP-" + ObjectIds.idOf(ocspHandler) + ">" + ObjectIds.currentThreadId());
      return ocspHandler;
   }


}
