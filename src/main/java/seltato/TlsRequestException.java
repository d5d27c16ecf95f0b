package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Ends the local TLS handshake of a connection that is handed over elsewhere, e.g. by the SNI
 * forwarder to the server configured for the indicated name. It carries the ClientHello already read
 * and, once the TLS socket has added them, the client connection and its input.
 */
public class TlsRequestException extends IOException {

    private static final long serialVersionUID = 1L;

    private final byte[] handshakeData;
    private final String serverName;
    /**
     * Null until setClient is called; only the constructor sets the ClientHello and the server
     * name.
     */
    private Socket clientSocket;
    private InputStream clientInput;

    /**
     * @param handshakeData
     *            The ClientHello message as received.
     * @param serverName
     *            The server name the client indicated.
     */
    public TlsRequestException(byte[] handshakeData, String serverName) {
        // The message quotes the indicated name; a null name shows as 'null'.
        super("TLS connection for server name '" + serverName + "' is handed over.");
        this.handshakeData = handshakeData;
        this.serverName = serverName;
    }

    /**
     * Adds the client connection that is handed over.
     *
     * @param clientSocket
     *            The connection to the client.
     * @param clientInput
     *            The input of the connection after the ClientHello.
     */
    public void setClient(Socket clientSocket, InputStream clientInput) {
        // Both values are plain references, kept as given and replaced on each call.
        this.clientSocket = clientSocket;
        this.clientInput = clientInput;
    }

    public byte[] getHandshakeData() {
        return handshakeData;
    }

    public String getServerName() {
        return serverName;
    }

    public Socket getClientSocket() {
        return clientSocket;
    }

    public InputStream getClientInput() {
        return clientInput;
    }
}
