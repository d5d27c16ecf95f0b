package seltato;

/**
 * Instances of this class are active threads to handle the incoming open
 * socket connection of a newly arrived client in the server's listener
 * thread.
 *
 */
class MobileDeviceRequestHandler extends TlsRequestHandler
{


   /**
    * Initializes the request handler thread with the given open socket.
    *
    * @param serverContext the application context
    * @param socket the TCP socket with which the client connected to this server
    */
   public MobileDeviceRequestHandler(AppContext serverContext, TlsSocket socket)
   {
      // The peer address is logged when the handler is constructed, before any request data is
      // read.
      super(serverContext, socket);
      Logger.logDebug("Incoming mobile device request from " +
                      socket.getInetAddress().getHostAddress() + ":" +
                      socket.getPort());
   }


   /**
    * Hook to create a Request thread for mobile requests.
    */
   @Override
   protected Thread createRequestThread(byte[] postData) throws StatusException
   {
      // and process the incoming request on the socket connection
      Thread requestThread = context.getMobileRequestDispatcher().createRequestThread(socket, postData);
      // The name follows the "<prefix>-<thread id>><creating thread id>" pattern used by the other
      // request threads.
      requestThread.setName("MobileReq-" + ObjectIds.idOf(requestThread) + ">" + ObjectIds.currentThreadId());
      return requestThread;
   }


}
