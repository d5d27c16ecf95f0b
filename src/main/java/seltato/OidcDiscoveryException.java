package seltato;

/**
 * Thrown when the discovery document of an OpenID Connect provider cannot be fetched or read.
 */
public class OidcDiscoveryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it.
     */
    public OidcDiscoveryException(String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying failure of the fetch or read.
     */
    public OidcDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
