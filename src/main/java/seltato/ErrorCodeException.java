package seltato;

/**
 * Exception with an error code.
 */
public class ErrorCodeException extends RuntimeException {

	/**
	 * Error code.
	 */
    private final int errorCode;
	
	/**
	 * Additional data.
	 */
	private final Object data;
	
	/**
	 * Message details.
	 */
	private final String[] details;
	
	/**
	 * Optional sub code of extended message command for more specification of the error message.
	 */
	private final int subCode;

	/**
	 * Creates a new exception without message and without specific code (9000000).
	 */
	public ErrorCodeException() {
	    this(null, 9000000, null, null, null);
	}

	/**
	 * Creates a new exception.
	 * @param message Internal error message.
	 */
	public ErrorCodeException(String message) {
	    // 9000000 marks "no specific code". getLocalizedMessage then returns the raw message, and
	    // getHttpStatus returns 500.
	    this(message, 9000000, null, null, null);
	}
	
	/**
	 * Creates a new exception with an error status code allowed for HTTP-response.
	 * @param message Internal error message.
	 * @param errorCode Error Code.
	 */
	public ErrorCodeException(String message, int errorCode) {
	    this(message, errorCode, null, null, null);
	}
	
	/**
	 * Creates a new exception with an error status code allowed for HTTP-response.
	 * @param message Internal error message.
	 * @param errorCode Error Code.
	 * @param subCode Sub code of errorCode.
	 */
	public ErrorCodeException(String message, int errorCode, int subCode) {
	    // The sub code is carried alongside the error code and is 0 for every other constructor.
	    this(message, errorCode, null, null, null, subCode);
	}

	/**
	 * Creates a new exception with an error status code allowed for HTTP-response.
	 * @param message    Internal error message.
	 * @param errorCode  Error Code.
	 * @param data       additional data.
	 */
	public ErrorCodeException(String message, int errorCode, String data) {
	    this(message, errorCode, data, null, null);
	}
	
	/**
	 * Creates a new exception.
	 * @param message Internal error message.
	 * @param errorCode Error Code.
	 * @param data Additional data.
	 * @param cause the cause of the exception.
	 */
	public ErrorCodeException(String message, int errorCode, String data, Throwable cause) {
            this(message, errorCode, data, null, cause);
	}

	/**
	 * Creates a new exception.
	 * @param message Internal error message.
	 * @param cause the cause of the exception.
	 */
	public ErrorCodeException(String message, Throwable cause) {
	    this(message, 9000000, null, null, cause);
	}

	/**
	 * Creates a new exception.
	 * @param message Internal error message.
	 * @param errorCode Error Code.
	 * @param cause the cause of the exception.
	 */
	public ErrorCodeException(String message, int errorCode, Throwable cause) {
		this(message, errorCode, null, null, cause);
	}
	
	/**
	 * Creates a new exception with details.
	 * @param message Internal error message.
	 * @param errorCode Error Code.
	 * @param details Additional details for the error message.
	 * @param cause the cause of the exception.
	 */
	public ErrorCodeException(String message, int errorCode, String[] details, Throwable cause) {
		this(message, errorCode, null, details, cause);
	}
	
	/**
	 * Creates a new exception.
	 * @param message Internal error message.
	 * @param errorCode Error Code.
	 * @param data Additional data.
	 * @param details Additional details for the error message.
	 * @param cause the cause of the exception.
	 */
	public ErrorCodeException(String message, int errorCode, Object data, String[] details, Throwable cause) {
            this(message, errorCode, data, details, cause, 0);
	}
	
	/**
	 * Creates a new exception.
	 * @param message Internal error message.
	 * @param errorCode Error Code.
	 * @param data Additional data.
	 * @param details Additional details for the error message.
	 * @param cause the cause of the exception.
	 * @param subCode Sub code of errorCode.
	 */
	public ErrorCodeException(String message, int errorCode, Object data, String[] details, Throwable cause, int subCode) {
		super(message, cause);
		this.errorCode = errorCode;
		this.data = data;
		this.details = details;
		this.subCode = subCode;
	}
	
	/**
	 * Returns the errorCode.
	 * @return the errorCode
	 */
	public int getErrorCode() {
	    return errorCode;
	}
	
	/** Checks, if errorCode is a possible error code.
	 * @return true, if the error code is OK for HTTP-response. 
	 */
	private final boolean isValidStatus() {
	    // Codes from 200 to 505 are treated as HTTP status codes and used unchanged.
	    return (this.errorCode >= 200) && (this.errorCode <= 505);
	}
	
	/**
	 * Returns the fitting HTTP error code for the errorCode, if errorCode is between 200 and 505,
	 * else it returns 500.
	 * @return the HTTP errorStatus Code.
	 */
	public int getHttpStatus() {
	    // Default error status.
	    int statusCode = 500;
	    
	    // Check, if errorCode is in the range of the statuscode
	    if (errorCode == 2000006) {
		// 2000006 always maps to 409. Other codes outside 200..505 map to 500, so 404 stays 404
		// and 9000000 becomes 500.
		statusCode = 409;
	    } else {
		if (isValidStatus()) {
		    statusCode = this.errorCode;
		}
	    }
	    return statusCode;
	}
	
	/**
	 * Returns the data. Might be null.
	 * @return the data
	 */
	public Object getData() {
	    return data;
	}
	
	/** {@inheritDoc}
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		// getMessage is never localized; catalog text needs getLocalizedMessage(true, lang).
		return getLocalizedMessage(false, null);
	}
	
	/**
	 * Returns the localized message (thrown exeption).
	 * @param localize true, if the message will be localized, false if the message will not be localized.
	 * @param lang ISO language code (needed if value of parameter localize is true).
	 * @return Localized exception message.
	 */
	public String getLocalizedMessage(boolean localize, String lang)
	{
		// Only codes that are neither HTTP statuses nor 9000000 reach the catalog, and the others
		// return the raw message. A null lang falls back to "en".
		if (localize)
		{			
			if (lang == null)
				lang = "en";
			
			if (isValidStatus()) {
			    // internal and external exception message are the same
				return super.getMessage();
			}
			
			if (errorCode == 9000000) {
			    // no message provided
				return super.getMessage();
							
			} else {
				// ErrorCodeException for this error is existing in catalog?
				int msgCode = 50000000 + errorCode;
		    		// Catalog keys are 50000000 plus the code, so errorCode 1234 looks up
		    		// 50001234. Any details are passed as message arguments.
		    		String result; 
				if (details != null) {
					result = MessageCatalog.getMessage(lang, msgCode, details);
				} else {
				    result = MessageCatalog.getMessage(lang, msgCode);
				}
				if (result == null)
				{
					// Without a catalog entry, the generic entry 59000000 is used, with the raw
					// message appended in parentheses.
					result = MessageCatalog.getMessage(lang, 59000000)
							+ " (" +super.getMessage() + ")";
				}
				
				return result;
			}
		}
		else
			return super.getMessage();
	}
	
	/**
	 * Get Sub code of the error.
	 * @return Sub code.
	 */
	public int getSubCode() {
		return subCode;
	}
}
