package seltato;

/**
 * The HTTP status codes the server answers with (RFC 9110).
 */
public final class HttpStatusCodes {

    /**
     * Each constant's value is its own code, so the names only spare the bare numbers.
     */
    public static final int CODE_400_BAD_REQUEST = 400;
    public static final int CODE_403_FORBIDDEN = 403;
    public static final int CODE_404_NOT_FOUND = 404;
    public static final int CODE_500_INTERNAL_SERVER_ERROR = 500;
    public static final int CODE_503_SERVICE_UNAVAILABLE = 503;

    /**
     * Holds constants only and is never instantiated.
     */
    private HttpStatusCodes() {
    }
}
