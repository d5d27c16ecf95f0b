package seltato;

import java.util.Arrays;
import java.util.Collections;

/**
 * Builds the header of a complete HTTP 200 reply for a body that is already at hand, such as the
 * generated redirect pages. The content length is taken from the body.
 */
public final class ResponseBuilder {

	private final ResponseHeaderBuilder header = new ResponseHeaderBuilder();

	private ResponseBuilder(byte[] content) {
		// The length is fixed from the body; a null body is sent with Content-Length 0, so the
		// header does not ask to close the connection.
		header.setContentLength(content == null ? 0 : content.length);
	}

	public static ResponseBuilder from(byte[] content) {
		return new ResponseBuilder(content);
	}

	public ResponseBuilder contentType(String mimeType) {
		header.setMimeType(mimeType);
		return this;
	}

	/**
	 * Cookies to set with the reply; null sets none.
	 */
	public ResponseBuilder cookies(Cookie[] cookies) {
		// An empty list replaces any cookies set before.
		header.setCookies(cookies == null ? Collections.emptyList() : Arrays.asList(cookies));
		return this;
	}

	public ResponseBuilder server(String serverName) {
		header.setServerName(serverName);
		return this;
	}

	/**
	 * The status line and header lines, ending with the empty line before the body.
	 */
	public String build() {
		// The status is the header's default of 200.
		return header.build();
	}
}
