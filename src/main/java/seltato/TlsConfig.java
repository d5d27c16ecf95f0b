package seltato;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS settings of outgoing HTTPS requests of a sign unit: the SSL context with the client key
 * and the trusted certificates that connections to its service use.
 */
public class TlsConfig {

    private final SSLContext sslContext;

    /**
     * @param sslContext
     *            the SSL context of the connections, set up with the client key and the trusted
     *            certificates
     */
    public TlsConfig(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * @return the SSL context of the connections
     */
    public SSLContext getSslContext() {
        return sslContext;
    }

    /**
     * @return the socket factory of the connections
     */
    public SSLSocketFactory getSocketFactory() {
        // SSLContext.getSocketFactory throws IllegalStateException if the context was never
        // initialised.
        return sslContext.getSocketFactory();
    }
}
