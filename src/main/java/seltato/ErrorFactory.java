package seltato;

/**
 * Creates the errors that services hand to the REST layer.
 */
public final class ErrorFactory {

	private ErrorFactory() {
	}

	/**
	 * An internal server error (status 500) with its cause.
	 */
	public static ErrorCodeException createInternalError(String message, Throwable cause) {
		// Every error made here carries status 500, whatever the cause.
		return new ErrorCodeException(message, 500, cause);
	}
}
