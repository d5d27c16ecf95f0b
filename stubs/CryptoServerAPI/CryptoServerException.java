/*
 * Stand-in for the exception of the Java API of a Utimaco CryptoServer HSM (the vendor's
 * CryptoServerAPI package), which no package registry serves. See CryptoServerCXI.
 */
package CryptoServerAPI;

public class CryptoServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoServerException(String message) {
        super(message);
    }
}
