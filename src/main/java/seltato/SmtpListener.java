/*
 * Accepts SMTP connections on one port and runs each in its own SmtpSessionHandler thread until
 * shutdown is called. run binds and registers the server socket, then loops while running is set:
 * accept, apply the configured read timeout, build and start a handler. The accepted socket is
 * kept in currentSocket so that shutdown, called from another thread, can clear running and close
 * both that socket and the server socket. Closing the server socket makes the blocked accept throw
 * a SocketException, which run takes as the signal to return.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmtpListener extends Thread
{

   private int port;
   private String bindAddress;
   private int backlog;
   private AppContext serverContext;
   private int maxSessions;
   private ServerSocket serverSocket;
   /**
    * Holds the most recently accepted connection; each accept overwrites it, and it is not cleared
    * when its handler finishes.
    */
   private Socket currentSocket;
   /**
    * Set to false only by shutdown; the loop checks it before each accept and again after an
    * accept fails.
    */
   private boolean running = true;


   public SmtpListener(@NotNull Integer port,
                       @NotNull Integer backlog,
                       @Nullable String bindAddress,
                       int maxSessions,
                       AppContext serverContext)
   {
      // requireNonNull fails early with a named message; a bare unboxing of a null Integer would
      // throw a NullPointerException without one.
      this.port = Objects.requireNonNull(port, "Port must not be null");
      this.bindAddress = bindAddress;
      this.backlog = Objects.requireNonNull(backlog, "Listenbacklog must not be null");
      this.serverContext = serverContext;
      this.maxSessions = maxSessions;
   }


   @Override
   public void run()
   {
      // bind the server socket
      try
      {
         // When StringUtils.isNullOrEmpty is true for the bind address the socket binds to all
         // local addresses; otherwise the address is resolved first.
         if (StringUtils.isNullOrEmpty(bindAddress))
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
         Logger.logException(e, "Error when binding SMTP server port");
         return;
      }

      // get the timeout from the context
      int timeout = serverContext.getServerOptions().getSocketTimeout();

      // receive incoming connections from SMTP clients
      while (running)
      {
         try
         {
            try
            {
               currentSocket = serverSocket.accept();
            }
            catch (SocketException ex)
            {
               // A SocketException while still running and with the server socket open counts as a
               // passing accept failure: pause 10 ms and try again.
               if (running && !serverSocket.isClosed())
               {
                  Logger.logException(ex, "Error when accepting SMTP connection");
                  try
                  {
                     sleep(10);
                  }
                  catch (InterruptedException ie)
                  {
                     Logger.logWarning("Interrupted while waiting before the next SMTP server socket accept: " +
                                       ie.getMessage());
                  }
                  continue;
               }
               // if a serversocket is closed while waiting for a new connection, the
               // SocketException with the message "socket closed" is thrown with no
               // option to cancel the connection otherwise. so we log this event and
               // return gracefully
               Logger.logInfo("SMTP session is being closed");
               // Here shutdown has run or the server socket was closed, so the thread ends without
               // going through the outer error handling.
               return;
            }

            // set the receive timeout for this socket
            currentSocket.setSoTimeout(timeout);

            // handshake and handle request
            Thread ocspHandler = createSmtpSessionHandler(currentSocket);
            ocspHandler.start();
         }
         catch (Exception e)
         {
            Logger.logException(e, "Error when accepting SMTP connection");

            // connection is not established yet, must close the socket by ourself here
            if (currentSocket != null)
            {
               try
               {
                  currentSocket.close();
               }
               catch (IOException ex)
               {
                  Logger.logWarning("The SMTP server could not close the socket that has thrown exception in accept(): " +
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
               Logger.logWarning("Interrupted while waiting before the next SMTP server socket accept: " +
                                 ex.getMessage());
            }
         }
      }
   }


   /**
    * Stops accepting connections and closes the current and the server socket.
    */
   public void shutdown()
   {
      // Clearing the flag first means the SocketException raised in run by the close below is
      // taken as a shutdown and not retried.
      running = false;
      try
      {
         if (currentSocket != null)
         {
            currentSocket.close();
         }
         if (serverSocket != null)
         {
            serverSocket.close();
         }
      }
      catch (IOException ex)
      {
         Logger.logWarning("The SMTP server could not close the socket that has thrown exception in close(): " +
                           ex.getMessage());
         Logger.logException(ex);
      }
   }


   /**
    * Hook to create an SmtpSessionHandler.
    */
   public Thread createSmtpSessionHandler(Socket socket)
   {
      String hostName;
      try
      {
         // The local host name is looked up anew for every session; when it cannot be resolved the
         // session gets an empty string.
         hostName = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException ex)
      {
         hostName = "";
         Logger.logException(ex, "Could not get hostname for use in SMTP messages to answer incoming SMTP requests. Will use empty string as hostname instead.");
      }
      // maxSessions is passed through unchanged; this listener does not count sessions itself.
      Thread smtpHandler = new SmtpSessionHandler(socket, maxSessions, hostName, serverContext);
      smtpHandler.setName("Smtp-" + ObjectIds.idOf(smtpHandler) + ">" + ObjectIds.currentThreadId());
      return smtpHandler;
   }


}
