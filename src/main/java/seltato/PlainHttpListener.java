/*
 * Accepts unencrypted HTTP connections on one port and starts a request thread for each through
 * the application context. run first derives the base URL that every request thread of this
 * listener receives, then binds and registers the server socket, and then loops without end
 * accepting connections. Each accepted socket gets the configured read timeout before
 * createPlainRequestThread builds and names its thread. A bind failure ends the thread, while an
 * accept or start failure closes that socket and the loop goes on after a 10 ms pause.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class PlainHttpListener extends Thread
{

   private int port;
   private String bindAddress;
   private int backlog;
   private AppContext serverContext;


   public PlainHttpListener(int port,
                            int backlog,
                            String bindAddress,
                            AppContext serverContext)
   {
      this.port = port;
      this.bindAddress = bindAddress;
      this.backlog = backlog;
      this.serverContext = serverContext;
   }


   @Override
   public void run()
   {
      ServerSocket serverSocket;
      String baseUrl;

      // bind the server socket
      try
      {
         if (bindAddress == null)
         {
            Logger.logInfo("Start plain, UNENCRYPTED " +
                           serverContext.getServerName() +
                           " port " + port + ", binding to all addresses");

            try
            {
               // With no bind address the URL names the local host; if that name cannot be
               // resolved, localhost is used instead, so baseUrl is set on every path that reaches
               // the bind.
               String localhostname = InetAddress.getLocalHost().getHostName();
               baseUrl = "http://" + localhostname + ":" + port + "/";
            }
            catch (UnknownHostException e)
            {
               Logger.logException(e, "Local host is unknown");
               baseUrl = "http://localhost:" + port + "/";
            }

            serverSocket = new ServerSocket(port, backlog);
         }
         else
         {
            Logger.logInfo("Start plain, UNENCRYPTED " +
                           serverContext.getServerName() +
                           " port " + port + ", binding to " + bindAddress);
            baseUrl = "http://" + bindAddress + ":" + port + "/";
            serverSocket = new ServerSocket(port,
                                            backlog,
                                            InetAddress.getByName(bindAddress));
         }

         SocketThreadRegistry.register(serverSocket);

      }
      catch (Exception e)
      {
         Logger.logException(e, "Error when binding the unencrypted server port");
         // Returning leaves the listener thread finished with no port open.
         return;
      }

      // get the timeout from the context
      int timeout = serverContext.getServerOptions().getSocketTimeout();

      // receive incoming connections from clients
      while (true)
      {
         Socket socket = null;
         try
         {
            socket = serverSocket.accept();

            // set the receive timeout for this socket
            socket.setSoTimeout(timeout);

            // handshake and handle request
            Thread requestThread = createPlainRequestThread(socket, baseUrl);
            requestThread.start();
         }
         catch (Exception e)
         {
            Logger.logException(e, "Error when accepting an unencrypted request");

            // connection is not established yet, must close the socket by ourself here
            if (null != socket)
            {
               try
               {
                  // Closing here releases a socket whose request thread was not started, so it
                  // does not stay open with no thread serving it.
                  socket.close();
               }
               catch (IOException ex)
               {
                  Logger.logWarning("The unencrypted server port could not close the socket that has thrown exception in accept(): " +
                                    ex.getMessage());
                  Logger.logException(e);
               }
            }
            // do not close the serverSocket, just wait for the next request
            try
            {
               sleep(10);
            }
            catch (InterruptedException ex)
            {
               Logger.logWarning("Interrupted while waiting before the next unencrypted server socket accept: " +
                                 ex.getMessage());
            }
         }
      }
   }


   /**
    * Hook to create a Request thread for plain requests.
    */
   public Thread createPlainRequestThread(Socket socket, String baseUrl) throws StatusException
   {
      // The context builds the thread from the socket and base URL; this listener passes null as
      // the second argument.
      Thread requestThread = serverContext.createRequestThread(socket, null, baseUrl);
      // The name joins a prefix with ObjectIds values for the new thread and for the calling
      // listener thread, so log lines show both.
      requestThread.setName("ReqPlain-" + ObjectIds.idOf(requestThread) + ">" + ObjectIds.currentThreadId());
      return requestThread;
   }


}
