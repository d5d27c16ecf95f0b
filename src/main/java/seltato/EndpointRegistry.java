/*
 * Holds server endpoints keyed by URL, plus general settings such as title, timeout, charset and
 * server URL, exposed through getters.
 */
package seltato;

import java.util.Hashtable;

import welroren.common.PropertyUtil;

class EndpointRegistry {
	private Hashtable<String, ServerEndpoint> endpoints;
	private ServerEndpoint defaultEndpoint;
	private String title;
	private int timeout;
	private NoticePage keyStore;
	private WrappedPage signerInfo;
	private PropertyUtil properties;
	private String serverUrl;
	private String charset;

	public String getCharset() {
		return charset;
	}

	/**
	 * Returns the endpoint registered under the exact URL, or defaultEndpoint when none matches,
	 * so an unknown URL yields null only if defaultEndpoint is null.
	 */
	public ServerEndpoint findEndpoint(String url) {
		ServerEndpoint endpoint = endpoints.get(url);
		if (null == endpoint)
			return defaultEndpoint;
		return endpoint;
	}

	public String getTitle() {
		return title;
	}

	public int getTimeout() {
		return timeout;
	}

	public NoticePage getKeyStore() {
		return keyStore;
	}

	public WrappedPage getSignerInfo() {
		return signerInfo;
	}

	public PropertyUtil getProperties() {
		return properties;
	}

	public String getServerUrl() {
		return serverUrl;
	}

}
