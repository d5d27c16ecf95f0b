package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * {@link RetryableError} indicates a retryable HTTP error code which can be completed with additional contents for
 * the response body.
 */
public class RetryableError {
    private ErrorCodeException cause;
    /**
     * Null until setContent is called.
     */
    private StringBuilder body;

    /**
     * Creates an instance by the retryable exception.
     * @param cause retryable exception
     * @throws NullPointerException if the cause is null
     * @throws IllegalArgumentException if the retry delay is smaller than 1 second.
     */
    public RetryableError(@NotNull ErrorCodeException cause) {
        Objects.requireNonNull(cause, "The causing exception must be set.");
        // The sub code is used as the retry delay in seconds. It must be at least 1, so
        // getRetryDelay always returns a positive value.
        if (cause.getSubCode() > 0) {
            this.cause = cause;
        } else {
            throw new IllegalArgumentException("There must be a delay longer than 0 seconds.");
        }
    }

    /**
     * Gets the HTTP error code.
     * @return HTTP error code
     */
    public int getErrorCode() {
        return this.cause.getHttpStatus();
    }

    /**
     * Gets the retry delay in seconds.
     * @return retry delay
     */
    public int getRetryDelay() {
        return this.cause.getSubCode();
    }

    /**
     * Gets the additional contents set by {@link #setContent(StringBuilder)}.
     * @return additional contents for the response body
     */
    public StringBuilder getContent() {
        return this.body;
    }

    /**
     * Sets the additional contents for the response body.
     * @param content additional contents for the response body
     */
    public void setContent(@NotNull StringBuilder content) {
        this.body = content;
    }

    /**
     * Gets the initial causing exception object.
     * @return exception
     */
    public ErrorCodeException getCause() {
        return this.cause;
    }

}
