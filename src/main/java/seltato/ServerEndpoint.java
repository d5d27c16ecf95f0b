/*
 * Describes a server endpoint by host, port, secure flag, label and URL.
 */
package seltato;

class ServerEndpoint {
	private String host;
	private int port;
	private boolean secure;
	private String label;
	private String url;
	
	/**
	 * A host of "=" means use the caller's defaultHost; any other host, including null, is
	 * returned unchanged.
	 */
	public String orDefault(String defaultHost) {
		return "=".equals(host) ? defaultHost : host;
	}
	
	public int getPort() {
		return port;
	}
	
	public boolean isSecure() {
		return secure;
	}
	
	public String getLabel() {
		return label;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String toString() {
		return "(" + host + ":" + port + ") (" + label + ") (" + url + ")";
	}
	
}
