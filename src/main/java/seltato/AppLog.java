package seltato;

/**
 * Application log with both the short level names (error, warn, info, debug) and the long ones
 * of {@link Logger}. Every call is written through the global Logger.
 */
public final class AppLog {

	/**
	 * No instances; every method is static and only passes the call on to Logger.
	 */
	private AppLog() {
	}

	/**
	 * Short name for logError(String); both write the same Logger error record.
	 */
	public static void error(String msg) {
		Logger.logError(msg);
	}

	/**
	 * Logs the stack trace of the exception as an error.
	 */
	public static void error(Throwable t) {
		Logger.logException(t);
	}

	/**
	 * Logs the message and the stack trace of the exception as one error record.
	 */
	public static void error(Throwable t, String msg) {
		Logger.logException(t, msg);
	}

	public static void warn(String msg) {
		Logger.logWarning(msg);
	}

	public static void info(String msg) {
		Logger.logInfo(msg);
	}

	/**
	 * Goes to Logger.logDebug, a separate level from logTrace and logVerbose.
	 */
	public static void debug(String msg) {
		Logger.logDebug(msg);
	}

	public static void logError(String msg) {
		Logger.logError(msg);
	}

	public static void logWarning(String msg) {
		Logger.logWarning(msg);
	}

	public static void logInfo(String msg) {
		Logger.logInfo(msg);
	}

	public static void logTrace(String msg) {
		Logger.logTrace(msg);
	}

	public static void logVerbose(String msg) {
		Logger.logVerbose(msg);
	}

	public static void logException(Throwable t) {
		Logger.logException(t);
	}

	/** Same as {@link #error(Throwable, String)}. */
	public static void logException(Throwable t, String msg) {
		Logger.logException(t, msg);
	}
}
