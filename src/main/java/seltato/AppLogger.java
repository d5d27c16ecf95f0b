package seltato;

/**
 * Application log calls, written through the global {@link Logger}.
 */
public final class AppLogger {

	/**
	 * No instances; all calls go straight to Logger.
	 */
	private AppLogger() {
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

	/**
	 * Writes the same record as logExceptionWithMessage; both call Logger.logException(t, msg).
	 */
	public static void logException(Throwable t, String msg) {
		Logger.logException(t, msg);
	}

	/**
	 * Logs the message followed by the stack trace of the exception as one error record.
	 */
	public static void logExceptionWithMessage(Throwable t, String msg) {
		Logger.logException(t, msg);
	}
}
