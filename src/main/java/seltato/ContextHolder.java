package seltato;

/**
 * Holds the application context.
 */
public class ContextHolder {
	/**
	 * Shared by all callers through the static getter.
	 */
	private static ProtocolContext context;

	/**
	 * @return the application context
	 */
	public static ProtocolContext getContext() {
		return context;
	}

	/**
	 * Sets the application context; done once by the start of the application.
	 */
	public static void setContext(ProtocolContext newContext) {
		context = newContext;
	}
}
