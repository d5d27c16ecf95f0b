package seltato;

/**
 * An error reply of a REST request that is sent only after the database connection was released
 * and the request thread waited the seconds that the error asks for (its sub code).
 */
public class DelayedErrorResponse {

    private final int status;
    private final int delaySeconds;
    private final Throwable cause;
    /**
     * Starts empty; the builder is handed out as it is, not copied, so callers append to it in
     * place.
     */
    private StringBuilder body = new StringBuilder();

    /**
     * @param error
     *            The error: its HTTP status is sent, its sub code is the delay in seconds.
     */
    public DelayedErrorResponse(ErrorCodeException error) {
        this.status = error.getHttpStatus();
        // The sub code is read as seconds: a sub code of 5 delays the reply by five seconds.
        this.delaySeconds = error.getSubCode();
        this.cause = error;
    }

    /** @return The HTTP status to send. */
    public int getStatus() {
        return status;
    }

    /** @return The seconds to wait before the reply is sent. */
    public int getDelaySeconds() {
        return delaySeconds;
    }

    /** @return The error that led to this reply. */
    public Throwable getCause() {
        return cause;
    }

    /** @return The body to send, a rendered page or a text. */
    public StringBuilder getBody() {
        return body;
    }

    public void setBody(StringBuilder body) {
        // Null is replaced by an empty builder, so getBody never returns null.
        this.body = body != null ? body : new StringBuilder();
    }
}
