package seltato;

/**
 * Builds the URLs of the login endpoints of an org.
 */
public final class LoginUrlBuilder {

	private LoginUrlBuilder() {
	}

	/**
	 * Joins a base URL and path segments with exactly one '/' between each two parts. The last
	 * part keeps a trailing '/' it has.
	 * @param baseUrl The base URL, e.g. {@code https://id.example.com/}.
	 * @param parts The path segments, e.g. {@code "SamlIdentityBrokerLogin/"}.
	 * @return The URL, e.g. {@code https://id.example.com/SamlIdentityBrokerLogin/}.
	 */
	public static String joinPath(String baseUrl, String[] parts) {
		// A null base starts the URL empty, and the first part is then appended without a leading
		// '/'.
		StringBuilder url = new StringBuilder(baseUrl == null ? "" : baseUrl);
		for (String part : parts) {
			if (part == null || part.isEmpty()) {
				continue;
			}
			// Empty and null parts were skipped above, so charAt(0) below always has a character.
			boolean endsWithSlash = url.length() > 0 && url.charAt(url.length() - 1) == '/';
			boolean startsWithSlash = part.charAt(0) == '/';
			// For example, "a/" + "/b" gives "a/b", "a" + "b" gives "a/b", and "a/" + "b" gives
			// "a/b".
			if (endsWithSlash && startsWithSlash) {
				url.append(part, 1, part.length());
			} else if (!endsWithSlash && !startsWithSlash && url.length() > 0) {
				url.append('/').append(part);
			} else {
				url.append(part);
			}
		}
		return url.toString();
	}

	/**
	 * Builds the URL of an endpoint of an org for a named item, e.g. the assertion consumer URL
	 * of a SAML identity provider.
	 * @param orgId The org whose base URL is used.
	 * @param path The path of the endpoint, e.g. {@code "SamlIdentityBrokerLogin/"}.
	 * @param name The name appended to the path, URL encoded.
	 * @return The URL.
	 */
	public static String buildUrl(Long orgId, String path, String name) {
		// The name is appended as the last segment, after the path.
		return joinPath(OrgConfigDao.getBaseUrl(orgId), new String[] { path, StringUtils.urlEncode(name) });
	}
}
