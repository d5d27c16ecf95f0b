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

	/**
	 * Time the program was built: the modification time of its class files, the start time where
	 * that cannot be read.
	 */
	public static final java.util.Date buildDate = readBuildDate();

	/**
	 * SHA-256 hash of the build label (product name and version); it identifies the build.
	 */
	public static final byte[] keyBytes = hashBuildLabel();

	private VersionInfo() {
	}

	private static java.util.Date readBuildDate() {
		try {
			java.net.URL url = VersionInfo.class.getResource("VersionInfo.class");
			// A null URL, or a last-modified time of 0 (which URLConnection reports when it is
			// unknown), falls back to the current time.
			long modified = null == url ? 0L : url.openConnection().getLastModified();
			return new java.util.Date(0L < modified ? modified : System.currentTimeMillis());
		} catch (java.io.IOException e) {
			return new java.util.Date();
		}
	}

	/**
	 * Runs during class initialization. It can use UNKNOWN only because that is a compile-time
	 * constant.
	 */
	private static byte[] hashBuildLabel() {
		try {
			// Every Java platform must support SHA-256, so the catch is not expected to run.
			return java.security.MessageDigest.getInstance("SHA-256")
					.digest(getBuildLabel().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String orUnknown(String value) {
		// An empty manifest value counts as missing.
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
		// Gives "unknown unknown" when the package has no manifest values, e.g. when run from
		// class files rather than a jar.
		return getProductName() + " " + getVersion();
	}
}
