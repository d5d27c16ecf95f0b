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

}
