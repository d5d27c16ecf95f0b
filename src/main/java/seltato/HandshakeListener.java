package seltato;

/**
 * Told by the TLS server about the server name that a client indicates in its ClientHello, before
 * the handshake goes on.
 */
public interface HandshakeListener {

    /**
     * Called with the server name indication of the ClientHello.
     *
     * @param serverName
     *            (can be null) The name the client indicated.
     * @param clientHello
     *            The ClientHello message as received.
     * @throws TlsRequestException
     *             To take the connection out of the local handshake, e.g. to forward it to another
     *             server.
     */
    void onServerName(String serverName, byte[] clientHello) throws TlsRequestException;
}
