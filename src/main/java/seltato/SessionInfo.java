package seltato;

/**
 * A TLS session kept for resumption: its id, the negotiated parameters, the server's certificate
 * chain and whether the server asked for a client certificate. The timestamp is the time of the
 * last use.
 */
public class SessionInfo {

    private final byte[] sessionId;
    private final TlsParameters parameters;
    private final X509CertImpl[] certChain;
    private final boolean clientCertRequested;
    /**
     * Volatile because touch may run on a different thread from the one that reads the timestamp.
     */
    private volatile long timestamp;

    public SessionInfo(byte[] sessionId, TlsParameters parameters, X509CertImpl[] certChain, boolean clientCertRequested) {
        // The arrays are stored as given and not copied, so changing them afterwards changes this
        // session.
        this.sessionId = sessionId;
        this.parameters = parameters;
        this.certChain = certChain;
        this.clientCertRequested = clientCertRequested;
        // A new session counts as used when it is created.
        this.timestamp = System.currentTimeMillis();
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public TlsParameters getParameters() {
        return parameters;
    }

    public X509CertImpl[] getCertChain() {
        // This is the stored array itself, not a copy.
        return certChain;
    }

    public boolean isClientCertRequested() {
        return clientCertRequested;
    }

    /**
     * @return The time of the last use, in milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Marks the session as used now.
     */
    public void touch() {
        timestamp = System.currentTimeMillis();
    }
}
