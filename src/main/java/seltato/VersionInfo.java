package seltato;

/**
 * Product name and version of the running program, as the jar manifest states them
 * (Implementation-Title, Implementation-Version).
 */
public final class VersionInfo {

	/**
	 * Shown where the manifest states no value.
	 */
	private static final String UNKNOWN = "unknown";

	private VersionInfo() {
	}

	private static String orUnknown(String value) {
		return value == null || value.isEmpty() ? UNKNOWN : value;
	}

	public static String getProductName() {
		Package p = VersionInfo.class.getPackage();
		return orUnknown(p == null ? null : p.getImplementationTitle());
	}

	public static String getVersion() {
		Package p = VersionInfo.class.getPackage();
		return orUnknown(p == null ? null : p.getImplementationVersion());
	}

	/**
	 * Product name and version, e.g. for status responses.
	 */
	public static String getBuildLabel() {
		return getProductName() + " " + getVersion();
	}
}
