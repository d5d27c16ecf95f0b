package welroren.secpki.api;

/**
 * A SecPKI request failed: either the server answered with a status other than 0, or the request
 * could not be sent. The status is the server's status code, or the client's own code for a
 * request that did not reach the server.
 */
public class SecPKIApiException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The server's code, or the client's own code for a request that never reached the server.
     */
    private final int status;

    public SecPKIApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public SecPKIApiException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    /**
     * Takes status code and message from a response with an error status.
     */
    public SecPKIApiException(SecPKIResponse response) {
        // Meant for responses whose status is not 0.
        this(response.getStatusCode(), response.getStatusMsg());
    }

    /**
     * @return the status code of the failed request
     */
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // For example: "SecPKIApiException (status 105): missing certificate in request".
        return getClass().getSimpleName() + " (status " + status + "): " + getMessage();
    }
}
