package seltato;

import welroren.bo.BoErrorType;

/**
 * BusinessObject-related exception.
 */
public class BoException extends RuntimeException {

	private static final long serialVersionUID = 100009L;
	
	/**
	 * Both fields may stay null when the shorter constructors are used.
	 */
	Entity context;
	Long errorType;

	/**
	 * Creates a BoException.
	 * 
	 * @param message an additional error message
	 */
	public BoException(String message) {
		super(message);
	}

	/**
	 * Creates a BoException.
	 * 
	 * @param context the context
	 * @param message an additional error message
	 */
	public BoException(Entity context, String message) {
		super(message);
		this.context = context;
	}

	/**
	 * Creates a BoException.
	 * 
	 * @param context the context
	 * @param message an additional error message
	 * @param errorType the error type id
	 */
	public BoException(Entity context, String message, Long errorType) {
		// Delegates first so that context and message are set before the error type.
		this(context, message);
		this.errorType = errorType;
	}

	/**
	 * Describes this type of exception, may be overridden.
	 * 
	 * @return a string describing the error type id
	 */
	public String describeErrorType() {
		// equals is called on the constant, so a null errorType falls through to
		// "UNKNOWN_BO_ERROR_TYPE_ID (null)".
		if (BoErrorType.ATTRIBUTE_IS_NULL.equals(errorType)) {
			return "ATTRIBUTE_IS_NULL (1)";
		} else if (BoErrorType.STRING_TOO_LONG.equals(errorType)) {
			return "STRING_TOO_LONG (1)";
		}
		return "UNKNOWN_BO_ERROR_TYPE_ID (" + errorType + ")";
	}
	
	/**
	 * Describes the context of this exception.
	 * 
	 * @return the context description, or an empty string if there is no context
	 */
	public String getContextDescription() {
		// A null context gives an empty string rather than an exception.
		if (context == null) {
			return "";
		}
		
		return context.describe();
	}
}
