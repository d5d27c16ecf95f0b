package seltato;

/**
 * Short form of the static {@link Logger} calls. Every call is written through the global Logger.
 */
public final class Log {

	/**
	 * Not instantiable. Every method forwards unchanged to the Logger method of the same name, so
	 * filtering and output follow Logger.
	 */
	private Log() {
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

	public static void logFine(String msg) {
		Logger.logFine(msg);
	}

	public static void logException(Throwable t) {
		Logger.logException(t);
	}

	public static void logException(Throwable t, String msg) {
		Logger.logException(t, msg);
	}

	public static void logVerboseException(Throwable t, String msg) {
		Logger.logVerboseException(t, msg);
	}
}
