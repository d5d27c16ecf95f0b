package seltato;

/**
 * A certificate or certification request that cannot be handled, e.g. because it is signed with an
 * algorithm that is not supported.
 */
public class CertificateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String algorithm;

    public CertificateException(String message) {
        // The algorithm stays null for problems not tied to one.
        this(message, (String) null);
    }

    /**
     * @param message the description of the problem
     * @param algorithm (may be null) the algorithm that is not supported
     */
    public CertificateException(String message, String algorithm) {
        // Unchecked, so it passes through methods that do not declare it.
        super(message);
        this.algorithm = algorithm;
    }

    /**
     * @return the algorithm that is not supported, or null
     */
    public String getAlgorithm() {
        return algorithm;
    }
}
