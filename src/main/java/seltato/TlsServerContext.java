package seltato;

/**
 * The settings of a TLS server: how it authenticates itself for an indicated server name, which
 * application protocol it accepts, the random generator for its handshake nonces and how long a
 * session may be used.
 */
public abstract class TlsServerContext {

    /**
     * The random generator for the handshake nonces.
     */
    private final BlumBlumShubRandom strongRandom;

    /**
     * How long a TLS session can be used for application data, in milliseconds.
     */
    private final long maxLifetimeMillis;

    /**
     * Whether clients must authenticate with a certificate.
     */
    private boolean clientAuthRequired;

    /**
     * @param strongRandom
     *            The random generator for the handshake nonces.
     * @param maxLifetimeMillis
     *            How long a TLS session can be used for application data.
     */
    protected TlsServerContext(BlumBlumShubRandom strongRandom, long maxLifetimeMillis) {
        this.strongRandom = strongRandom;
        this.maxLifetimeMillis = maxLifetimeMillis;
    }

    /**
     * Chooses the credentials for the server name the client indicated.
     *
     * @param dnsName
     *            (can be null) The indicated server name.
     * @return The credentials.
     * @throws TlsAlertException
     *             If the server cannot authenticate itself.
     */
    public abstract TlsServerCredentials getServerCredentials(String dnsName) throws TlsAlertException;

    /**
     * Chooses one of the application protocols that the client offers (ALPN). By default none is
     * chosen.
     *
     * @param alpnProtocolNames
     *            (can be null) The offered protocol names.
     * @param dnsName
     *            (can be null) The indicated server name.
     * @return The chosen protocol name or null for none.
     */
    public byte[] selectApplicationProtocol(byte[][] alpnProtocolNames, String dnsName) {
        // Null selects no protocol; TlsServerSocket turns it into "", so the handshake goes on
        // without ALPN.
        return null;
    }

    public BlumBlumShubRandom getRandom() {
        return strongRandom;
    }

    /**
     * A value of 0 or less leaves the platform's session timeout. A positive value becomes whole
     * seconds, at least 1: 90000 gives 90 s, 500 gives 1 s.
     */
    public long getMaxLifetimeMillis() {
        return maxLifetimeMillis;
    }

    public boolean isClientAuthRequired() {
        return clientAuthRequired;
    }

    /**
     * Read by TlsSocket when a server connection is laid over an open one. It only asks for a
     * certificate; a client without one still completes the handshake.
     */
    public void setClientAuthRequired(boolean clientAuthRequired) {
        this.clientAuthRequired = clientAuthRequired;
    }
}
