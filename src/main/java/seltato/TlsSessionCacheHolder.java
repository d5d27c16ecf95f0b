package seltato;

/**
 * Gives access to a TLS session cache and the protocol version.
 */
public interface TlsSessionCacheHolder {
    public TlsSessionCache getSessionCache();

    /**
     * The major and minor parts of the TLS version are returned separately.
     */
    public int getTlsVersionMajor();

    public int getTlsVersionMinor();

    /** @return the timeout for opening a connection, in milliseconds. */
    public int getConnectTimeout();

    /** @return the timeout for reading from a connection, in milliseconds. */
    public int getReadTimeout();

}
