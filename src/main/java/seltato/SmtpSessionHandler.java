package seltato;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Instances of this class are active threads to handle the incoming open
 * socket connection of a newly arrived client in the server's listener.
 *
 */
class SmtpSessionHandler extends Thread
{

   private Socket socket;
   private AppContext serverContext;
   private int maxSessions;
   private String hostName;


   /**
    * Initializes the request handler thread with the given open socket.
    *
    * @param socket        the TCP socket with which the client connected to this server
    * @param maxSessions   passed on to the SMTP session
    * @param hostName      the host name used in the SMTP answers
    * @param serverContext the application context
    */
   public SmtpSessionHandler(Socket socket,
                             int maxSessions,
                             String hostName,
                             AppContext serverContext)
   {
      this.socket = socket;
      this.serverContext = serverContext;
      this.maxSessions = maxSessions;
      this.hostName = hostName;
   }


   /**
    * Runs the request processor for the incoming request in this thread.
    */
   @Override
   public void run()
   {
      // Starts as NO_TRANSACTION so that rollback and close below always have an object, even when
      // the failure comes before beginTransaction.
      SmtpTransaction transaction = SmtpTransactions.NO_TRANSACTION;
      try
      {
         Logger.logDebug("incoming SMTP request from " +
                         socket.getInetAddress().getHostAddress() + ":" +
                         socket.getPort());

         BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
         OutputStream out = socket.getOutputStream();

         // get a database transaction from the application context
         transaction = serverContext.beginTransaction();

         IncomingMailProcessor incomingMailProcessor = new IncomingMailProcessor(serverContext, null);
         // and process the incoming request on the socket connection
         new SmtpSession(socket,
                         in,
                         out,
                         hostName,
                         socket.getInetAddress(),
                         maxSessions,
                         incomingMailProcessor,
                         serverContext,
                         transaction.getConnection());
         this.socket.close();
      }
      catch (ThreadDeath td)
      {
         // ThreadDeath is rethrown so the Throwable catch below does not swallow it.
         throw td;
      }
      catch (Throwable thx)
      {
         String logMsg = "Error when processing SMTP connection";
         Logger.logError(logMsg);
         // Rollback is reached for any failure, including one before beginTransaction, which
         // leaves the initial NO_TRANSACTION in place.
         transaction.rollback("Rollback SMTP processing thread", thx);

         try
         {
            this.socket.close();
         }
         catch (Exception ex)
         {
            Logger.logException(ex, "Error when closing SMTP connection");
         }
      }
      finally
      {
         // Close runs on every path, after a commit-free success as well as after a rollback.
         transaction.close();
      }
   }


}
