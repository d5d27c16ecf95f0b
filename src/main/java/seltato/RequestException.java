package seltato;

/**
 * An exception that can be thrown while preparing/parsing a request, carrying an error code and a sub-code.
 */
public class RequestException extends Exception {

	/** Error code to generate the response. */
	private int errorCode;

	/** Subcode to generate the response. */
	private int subCode;

	
	/**
	 * Creates the exception.
	 *
	 * @param errorCode
	 * @param subCode
	 * @param message
	 */
	public RequestException(final int errorCode, final int subCode, final String message) {
		super(message);
		// The code and sub-code are fixed at construction and travel with the message. For
		// example, ArchiSafeRequest uses 1/5 for repeated OptionalInputs.
		this.errorCode = errorCode;
		this.subCode = subCode;
	}


	
	/**
	 * Creates the exception with a cause.
	 *
	 * @param errorCode
	 * @param subCode
	 * @param message
	 * @param cause
	 */
	public RequestException(final int errorCode, final int subCode, final String message, final Throwable cause) {
		// Same as above, but keeps the cause for stack traces.
		super(message, cause);
		this.errorCode = errorCode;
		this.subCode = subCode;
	}


	/**
	 * Returns the error code.
	 *
	 * @return Error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}


	/**
	 * Returns the sub-code.
	 *
	 * @return Sub-code.
	 */
	public int getSubCode() {
		return subCode;
	}
	
}
