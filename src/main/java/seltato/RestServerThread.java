package seltato;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import welroren.smartcard.RestRequestHandler;

/**
 * Thread to listen for requests via REST from SecCardAdmin.
 *
 */
public class RestServerThread extends Thread {

  private RestRequestHandler requestHandler;
  private ServerSocket       serverSocket;
  private String             debugFolder;
  private boolean            debugEnabled;

  /**
   * @param serverSocket the bound socket to accept the requests on
   * @param debugFolder  folder for copies of requests and responses, or null
   * @param debugEnabled whether requests and responses are copied to the debug folder
   */
  public RestServerThread(ServerSocket serverSocket, String debugFolder, boolean debugEnabled) {
    this.serverSocket = serverSocket;
    this.debugFolder = debugFolder;
    this.debugEnabled = debugEnabled;
    // The local port in the thread name tells several REST listeners apart in logs.
    setName("REST-" + serverSocket.getLocalPort());
  }

  @Override
  public void run() {
    // Never returns. Every error is logged and the loop goes back to accept. Only ThreadDeath ends
    // the thread.
    while (true) {
      Socket socket = null;
      long time = 0;
      try {
        /*
         * Requests are accepted and handled one at a time.
         */
        socket = serverSocket.accept();
        // Timing starts after accept, so the logged duration leaves out idle waiting.
        time = System.currentTimeMillis();
        handleRequest(socket);
      } catch (SocketException e) {
        // A "Connection reset" message is a client cancel and only a warning. Any other socket
        // error is logged as an error.
        if (null != e.getMessage() && e.getMessage().startsWith("Connection reset")) {
          final String message = "Client canceled the request for SecCardAdmin: " + e.getMessage();
          Logger.logWarning(message);
        } else {
          Logger.logError("Socket error with SecCardAdmin's client: " + e);
        }
        Logger.logException(e);
      } catch (Exception e) {
        Logger.logException(e, "Communication error with SecCardAdmin's client");
      } catch (ThreadDeath td) {
        // Rethrow, so that ThreadDeath terminates the thread
        throw td;
      } catch (Throwable t) {
        Logger.logException(t, "SecCardAdmin REST system error");
      } finally {
        // Close the socket
        if (null != socket) {
          try {
            // The socket is closed on every path, including failures in handling.
            socket.close();
          } catch (Exception e) {
            Logger.logWarning("Socket to SecCardAdmin's REST client could not be closed: " + e);
            Logger.logException(e);
          }
        }
      }
      time = System.currentTimeMillis() - time;
      Logger.logInfo("REST request in " + time + " milliseconds processed by SecCardAdmin.");
    }
  }

  /**
   * Handles a single REST request received on the socket.
   */
  private final void handleRequest(Socket socket) throws StatusException, IOException, ParseException {
    SimpleDateFormat df;
    File debugInFile = null;
    File debugOutFile = null;

    // Debug copies are made only when a folder is given and debugging is enabled.
    if (null != debugFolder && debugEnabled) {
      /*
       * In debug mode, write REST interface invocations including request and response to XML files in the
       * folder referenced by debugFolder.
       */
      try {
        df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        debugInFile = new File(new File(debugFolder), "REST-" + df.format(new Date()) + "-Request.xml");
        // Each name calls new Date() separately, so request and response stamps can differ by a
        // few milliseconds. The -SSS part keeps names from consecutive requests apart.
        debugOutFile = new File(new File(debugFolder), "REST-" + df.format(new Date()) + "-Response.xml");
      } catch (Exception e) {
        // Files not yet created stay null, and the request is still handled.
        Logger.logError("Could not write REST response to the debug folder '" + debugFolder + "': " + e.getMessage());
      }
    }
    requestHandler = new RestRequestHandler(debugEnabled);
    RestRequestHandler.handle(socket.getInputStream(), socket.getOutputStream(), debugInFile, debugOutFile);
  }

}
