/*
 * Routes TLS connections by server name. When the name has a configured target, onServerName
 * throws TlsRequestException carrying the ClientHello, so the caller can hand the connection to
 * forward. forward starts a ForwardThread that replays the ClientHello to the target and then
 * relays bytes both ways until both directions end. hostMappings is the only state and is read by
 * both steps. Names without an entry are left to the local handshake.
 */
package seltato;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import welroren.http.TCPHostPort;

/** Decides to which server to forward the request. */

public class SniForwarder implements HandshakeListener {
   
    /**
     * Keyed by exact server name. A name missing here is not forwarded.
     */
    private HashMap<String,TCPHostPort> hostMappings = new HashMap<String,TCPHostPort>();
    
    @Override
    public void onServerName( String serverName, byte[] clientHello ) throws TlsRequestException {
        // A null name is only logged. Returning normally lets the local handshake go on.
        if (null == serverName) {
            Logger.logError( "TLS server name indication is null" );
        } else {
            TCPHostPort targetHost = hostMappings.get( serverName );
            if (null != targetHost) {
                // Escape the exception chain: 
                throw new TlsRequestException( clientHello, serverName );
            }
        }
    }
    
    /**
     * Returns as soon as the thread starts. The thread then owns cin and cout and closes them when
     * done.
     */
    public void forward( byte[] clientHello, String serverName, InputStream cin, OutputStream cout ) throws StatusException {
        TCPHostPort targetHost = hostMappings.get( serverName );
        if (null == targetHost) {
            throw new StatusException( "Cannot forward to \"" + serverName +
                                       "\", because no host and port are configured for this name." );
        }
        Thread t = new ForwardThread( clientHello, targetHost.getHostName(), targetHost.getPort(),
                                      cin, cout );
        t.start();
    }
    
    /**
     * Forwards a client connection whose local handshake was handed over (see TlsRequestException).
     */
    public void forward( String serverName, byte[] clientHello, Socket client, InputStream cin ) throws StatusException, java.io.IOException {
        // When the thread closes this output stream, the client socket closes too, as Socket
        // streams do.
        forward( clientHello, serverName, cin, client.getOutputStream() );
    }
    
    class ForwardThread extends Thread {
        private String serverHost;
        private int serverPort;
        private InputStream clientIn;
        private OutputStream clientOut;
        private byte[] clientHello;
        
        
        public ForwardThread( byte[] clientHello, String serverHost, int serverPort,
                              InputStream cin, OutputStream cout ) {
            this.clientHello = clientHello;
            this.clientIn = cin;
            this.clientOut = cout;
            this.serverHost = serverHost;
            this.serverPort = serverPort;
        }
        
        /**
         * Forwards the TLS handshake to the desired service provider and copies the streams.
         */
        public void run() {
            // Kept outside the try so the finally block can close it. It stays null when the
            // connection fails.
            Socket serverSocket = null;
            try {
                serverSocket = new Socket( serverHost, serverPort );
            
                OutputStream sout = serverSocket.getOutputStream();
                InputStream sin = serverSocket.getInputStream();

                // Send the client hello to the server:
                byte[] recordHeaderBytes = new byte[5];
                recordHeaderBytes[0] = 0x16; // a handshake record.
                recordHeaderBytes[1] = 0x03;
                recordHeaderBytes[2] = 0x01;
                // The hello arrives without its record header, so one is rebuilt. Byte 0 is the
                // type, bytes 1-2 the record version and bytes 3-4 the length, big-endian. For
                // example, a 517-byte hello gives 0x02 and 0x05.
                recordHeaderBytes[3] = (byte) ((clientHello.length >> 8) & 0xFF);
                recordHeaderBytes[4] = (byte) (clientHello.length & 0xFF);
                sout.write( recordHeaderBytes );
                sout.write( clientHello );

                // Forward the client input and output streams to the server input and output streams:
                String myThreadName = Thread.currentThread().getName();
                // One copier per direction, both running at once, so neither side blocks the
                // other.
                Thread copyInThread = new StreamCopier( clientIn, sout, myThreadName + " in " );
                copyInThread.start();
                Thread copyOutThread = new StreamCopier( sin, clientOut, myThreadName + " out " );
                copyOutThread.start();
                // Joining both keeps the connection open until each direction has finished
                // copying.
                copyInThread.join();
                copyOutThread.join();         
            } catch (Exception e) {
                Logger.logException( e, "Error when forwarding request to " + serverHost );
            } finally {
                // Separate try blocks let the client streams be closed even when closing the
                // server socket fails, and also when the connection never opened.
                try {
                    if (null != serverSocket) {
                        serverSocket.close();
                    }
                } catch (Exception ce) {
                    Logger.logWarning( "Error when closing forwarded socket to server: " + ce );
                    Logger.logException( ce );
                }
                try {
                    clientOut.close();
                    clientIn.close();
                } catch (Exception ce) {
                    Logger.logWarning( "Error when closing forwarded streams from client: " + ce );
                    Logger.logException( ce );
                }        
            }
        }
    }
    
}
