/*
 * Runs a local listener thread that accepts HTTP connections until one request yields an OAuth
 * authorization code. The constructor binds the socket. run() accepts each connection, parses it
 * through OAuthRedirectReader, and closes the client socket. Once a code arrives, run() closes the
 * server socket and calls notifyAll on this thread object, so a caller waiting on the same monitor
 * and polling getAuthCode() wakes up. Requests without a code, and any exception, keep the loop
 * listening.
 */
package seltato;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;

public class OAuthCallbackServer extends Thread
{
    private ServerSocket serverSocket;
    private String authCode;

    public OAuthCallbackServer(int serverPort) throws IOException
    {
        InetAddress serverAddress = InetAddress.getByName("localhost");
        Logger.logInfo("Binding SecSigner HTTPS server for SecPKI's OAuth authorization URL return to " +
                       serverAddress + " port " + serverPort + ".");

        // A backlog of 0 makes ServerSocket use its default queue length; the socket binds only to
        // the address "localhost" resolves to.
        serverSocket = new ServerSocket(serverPort, 0, serverAddress);
    }

    public String getAuthCode()
    {
        return authCode;
    }

    @Override
    public void run()
    {
        for (;;)
        {
            Socket clientSocket = null;
            long startTime = 0;
            try 
            {
                clientSocket = serverSocket.accept();
                startTime = System.currentTimeMillis();
                // Each request overwrites authCode, so a request without a code sets it back to
                // null.
                authCode = readAuthCode(clientSocket);

                // Requests without an authorization code are ignored and the server keeps listening:
                if (null != authCode)
                {
                    Logger.logInfo("OAuth authorization code from SecPKI received. Closing my server socket.");
                    serverSocket.close();
                    serverSocket = null;
                    // notifyAll requires holding this object's monitor, the one waiters
                    // synchronize on; authCode is set before, so a woken waiter rechecking
                    // getAuthCode() sees it.
                    synchronized(this)
                    {
                        // Notify any waiting object that the user has completed the login at the SecPKI server:
                        notifyAll();
                    }
                    return;
                }
            }
            catch (SocketException e)
            {
                // A message starting with "Connection reset" means the client dropped the
                // connection, so it is logged only as a warning.
                if (null != e.getMessage() && e.getMessage().startsWith("Connection reset"))
                {
                    Logger.logWarning("Client canceled the OAuth HTTP request for SecSigner: " + e.getMessage());
                }
                else
                {
                    Logger.logError("Socket error with SecSigner's HTTP client: " + e);
                }
                Logger.logException(e);
            }
            catch(Exception e)
            {
                Logger.logException(e, "Communication error with SecSigner's HTTP client");
            }
            catch(Throwable e)
            {
                Logger.logException(e, "SecSigner's OAuth HTTP server system error");
            }
            finally 
            {
                // Runs on every path, including the successful return above, so each accepted
                // client socket is closed.
                if (null != clientSocket)
                {
                    try 
                    {
                        clientSocket.close();
                    } 
                    catch (Exception e)
                    {
                        Logger.logWarning("Socket to SecSigner's HTTP client (OAuth) could not be closed: " + e);
                        Logger.logException(e);
                    }
                } 
            }
            long processTime = System.currentTimeMillis() - startTime;
            Logger.logInfo("OAuth HTTP request in " + processTime + " milliseconds processed by SecSigner.");
        }
    }

    /**
     * Returns null when the request carried no authorization code.
     */
    private final String readAuthCode(Socket clientSocket)
            throws StatusException, IOException, ParseException
    {
        OAuthRedirectReader reader = new OAuthRedirectReader();
        return reader.readRequest(clientSocket.getInputStream(), clientSocket.getOutputStream());
    }
}
