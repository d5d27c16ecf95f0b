package seltato;

/**
 * Decides, before a web request is dispatched, whether its path may be served at all; a refused
 * request is answered as not found.
 */
public final class RequestChecker {

	private RequestChecker() {
	}

	/**
	 * A path is refused when one of its segments is "." or "..", which would lead out of the
	 * folder the path names; the rule is the same for every origin.
	 */
	public static boolean isAllowed(RequestPath path, HttpRequest3 request, Long originId) {
		String value = path.getPath();
		// A request without a path is refused.
		if (value == null) {
			return false;
		}
		// Backslashes count as separators too, so "a\..\b" is refused as well as "a/../b".
		for (String segment : value.replace('\\', '/').split("/")) {
			if (segment.equals(".") || segment.equals("..")) {
				return false;
			}
		}
		return true;
	}
}
