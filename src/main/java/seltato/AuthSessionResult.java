package seltato;

/**
 * The outcome of creating or looking up an authentication session: the session, or an error
 * status with its message.
 */
public class AuthSessionResult {

    private final AuthSession2 session;
    private final int errorStatus;
    private final String errorMessage;

    /**
     * A successful result (the session may be null when a lookup found none).
     */
    public AuthSessionResult(AuthSession2 session) {
        // Status 0 with no message is a success.
        this(session, 0, null);
    }

    private AuthSessionResult(AuthSession2 session, int errorStatus, String errorMessage) {
        this.session = session;
        this.errorStatus = errorStatus;
        this.errorMessage = errorMessage;
    }

    /**
     * A failed result.
     *
     * @param errorStatus the status code of the failure (not 0)
     */
    public static AuthSessionResult error(int errorStatus, String errorMessage) {
        // A status of 0 with a null message would not count as an error in isError.
        return new AuthSessionResult(null, errorStatus, errorMessage);
    }

    public AuthSession2 getSession() {
        return session;
    }

    /** The same as {@link #getSession()}. */
    public AuthSession2 getAuthSession() {
        return session;
    }

    public boolean isError() {
        // Either a message or a status other than 0 makes the result an error.
        return errorMessage != null || errorStatus != 0;
    }

    /** The same as {@link #isError()}. */
    public boolean hasError() {
        return isError();
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
