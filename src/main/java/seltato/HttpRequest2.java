package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import welroren.http.TCPHostPort;

/**
 * An HTTP or HTTPS request of the server to another server, sent with the HTTP client of the Java
 * runtime. The TLS versions are given by their minor version number as {@link TlsSocket} takes them
 * (1 for TLS 1.0 up to 4 for TLS 1.3, any other number leaves that bound to the platform). When a
 * trust validator is given it gets the certificate chain of an HTTPS server and decides on it alone;
 * else the server certificate must be trusted by the platform and name the host. With the proxy flag
 * the request goes through the proxies that {@link DnsResolver} names for the host.
 */
public class HttpRequest2 extends HttpRequest {

	private static final int MAX_DUMP_BODY = 4096;

	/** The URL, set while the base class is constructed. */
	private URL url;
	private final TlsSessionCache sessionCache;
	private final int minVersionMinor;
	private final int maxVersionMinor;
	private final boolean followRedirects;
	private final boolean useProxy;
	private boolean dumpOnError;
	private HttpURLConnection connection;
	private int statusCode;
	private X509CertImpl[] serverCertificates;

	/**
	 * @param url the URL to call (http or https)
	 * @param method the HTTP method
	 * @param sessionCache (can be null) the TLS context of the client
	 * @param minVersionMinor the lowest TLS version accepted
	 * @param maxVersionMinor the highest TLS version offered
	 * @param trustValidator (can be null) gets the certificate chain of an HTTPS server
	 * @param followRedirects whether redirects are followed
	 * @param timeoutSeconds the timeout for connecting and for reading, in seconds
	 * @param additionalHeaders (can be null) header fields to send
	 * @param body (can be null) the request content
	 * @param contentType (can be null) the MIME type of the body
	 * @param useProxy whether the proxies of the settings are used
	 */
	public HttpRequest2(String url, String method, TlsSessionCache sessionCache, int minVersionMinor,
			int maxVersionMinor, FileHandler trustValidator, boolean followRedirects, int timeoutSeconds,
			Map<String, String> additionalHeaders, byte[] body, String contentType, boolean useProxy)
			throws MalformedURLException, IOException {
		this(url, method, sessionCache, minVersionMinor, maxVersionMinor, trustValidator, followRedirects,
				timeoutSeconds, additionalHeaders, body, contentType, useProxy, false);
	}

	/**
	 * See {@link #HttpRequest2(String, String, TlsSessionCache, int, int, FileHandler, boolean, int, Map, byte[], String, boolean)}.
	 *
	 * @param dumpOnError whether a failed request puts the exchange into its exception
	 */
	public HttpRequest2(String url, String method, TlsSessionCache sessionCache, int minVersionMinor,
			int maxVersionMinor, FileHandler trustValidator, boolean followRedirects, int timeoutSeconds,
			Map<String, String> additionalHeaders, byte[] body, String contentType, boolean useProxy,
			boolean dumpOnError) throws MalformedURLException, IOException {
		// The fields below are set only after super returns; applyUrl, called from it, must use
		// nothing but its argument.
		super(url, method, timeoutSeconds, additionalHeaders, body, contentType, trustValidator);
		this.sessionCache = sessionCache;
		this.minVersionMinor = minVersionMinor;
		this.maxVersionMinor = maxVersionMinor;
		this.followRedirects = followRedirects;
		this.useProxy = useProxy;
		this.dumpOnError = dumpOnError;
	}

	/**
	 * A GET, or a POST when there is a body; see
	 * {@link #HttpRequest2(String, String, TlsSessionCache, int, int, FileHandler, boolean, int, Map, byte[], String, boolean)}.
	 */
	public HttpRequest2(String url, TlsSessionCache sessionCache, int minVersionMinor, int maxVersionMinor,
			FileHandler trustValidator, boolean followRedirects, int timeoutSeconds,
			Map<String, String> additionalHeaders, byte[] body, String contentType, boolean useProxy)
			throws MalformedURLException, IOException {
		// An empty body counts as none and gives GET.
		this(url, (body == null || body.length == 0) ? "GET" : "POST", sessionCache, minVersionMinor,
				maxVersionMinor, trustValidator, followRedirects, timeoutSeconds, additionalHeaders, body, contentType,
				useProxy, false);
	}

	@Override
	protected void applyUrl(CrlUrl crlUrl) throws MalformedURLException {
		// Runs inside the base constructor, before this class's field initializers; url therefore
		// has no initializer, which would reset it to null afterwards.
		this.url = new URL(crlUrl.getFullUrl());
	}

	/**
	 * Puts the request and what came back into the message of an exception thrown while reading
	 * the response.
	 */
	public void enableDumpOnError() {
		this.dumpOnError = true;
	}

	@Override
	public void open() throws IOException {
		Proxy proxy = Proxy.NO_PROXY;
		TCPHostPort proxyHost = null;
		if (useProxy) {
			// Only the first proxy named is used; null leaves the request direct.
			TCPHostPort[] proxies = DnsResolver.resolveHosts(url.getHost());
			if (proxies != null) {
				proxyHost = proxies[0];
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost.getHostName(), proxyHost.getPort()));
			}
		}
		connection = (HttpURLConnection) url.openConnection(proxy);
		connection.setRequestMethod(getMethod());
		connection.setConnectTimeout(getTimeoutMillis());
		connection.setReadTimeout(getTimeoutMillis());
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setUseCaches(false);
		if (proxyHost != null) {
			final TCPHostPort usedProxy = proxyHost;
			// Answers only proxy challenges; the target server's own challenges get null.
			// Credentials are looked up per challenge, with the proxy's prompt.
			connection.setAuthenticator(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() != RequestorType.PROXY)
						return null;
					try {
						String[] credentials = DnsResolver.resolveProxyAuth(usedProxy.getHostName(), usedProxy.getPort(),
								getRequestingPrompt(), false);
						// Without a user name no credentials are given and the challenge stays
						// unanswered.
						if (credentials == null || credentials.length < 2 || credentials[0] == null)
							return null;
						return new PasswordAuthentication(credentials[0],
								credentials[1] == null ? new char[0] : credentials[1].toCharArray());
					} catch (StatusException e) {
						Logger.logWarning("No credentials for the proxy " + usedProxy + ": " + e.getMessage());
						return null;
					}
				}
			});
		}
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection https = (HttpsURLConnection) connection;
			// Set before connecting, so every socket of this connection gets the chosen TLS
			// versions and trust.
			https.setSSLSocketFactory(createSocketFactory());
			if (getTrustValidator() != null) {
				// the validator decides on the chain, the host name included
				https.setHostnameVerifier((host, session) -> true);
			}
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// Set after the additional headers, so it replaces a Content-Type given among them.
		if (getContentType() != null) {
			connection.setRequestProperty("Content-Type", getContentType());
		}
	}

	/**
	 * The socket factory of the TLS versions asked for; with a trust validator every chain passes
	 * the handshake and goes to the validator afterwards.
	 */
	private SSLSocketFactory createSocketFactory() throws IOException {
		SSLContext context;
		try {
			context = SSLContext.getInstance("TLS");
			// Null trust managers make init use the platform's default trust.
			TrustManager[] trust = getTrustValidator() == null ? null : new TrustManager[] { new TlsSocket.AcceptingTrustManager() };
			TlsConfig clientAuth = sessionCache == null || sessionCache.getRequestContext() == null ? null
					: sessionCache.getRequestContext().getTlsConfig();
			// With a validator the session's context is not used, so the session's client key is
			// not offered.
			if (clientAuth != null && trust == null) {
				// the client authenticates with the key of the session's sign unit
				context = clientAuth.getSslContext();
			} else {
				context.init(null, trust, null);
			}
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot set up TLS for " + url + ": " + e.getMessage(), e);
		}
		// Wrapped so that every socket the connection makes, by any createSocket variant, gets the
		// version bounds.
		return new VersionSocketFactory(context.getSocketFactory(), minVersionMinor, maxVersionMinor);
	}

	@Override
	public void send() throws IOException {
		// open runs here if the caller did not call it.
		if (connection == null) {
			open();
		}
		Logger.logTrace("HTTP " + getMethod() + " " + url);
		FileHandler trustValidator = getTrustValidator();
		try {
			byte[] body = getBody();
			if (body != null && body.length > 0) {
				connection.setDoOutput(true);
				// Must be set before connect; a fixed length also streams the body unbuffered with
				// a Content-Length.
				connection.setFixedLengthStreamingMode(body.length);
			}
			connection.connect();
			if (trustValidator != null && isSecure()) {
				// The chain goes to the validator after the handshake and before the body is
				// written, so the body is written only once the validator has returned.
				trustValidator.handleFiles(getServerCertificates(), url.toString());
			}
			if (body != null && body.length > 0) {
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
		} catch (UnknownHostException e) {
			// Rethrown naming the host and the whole URL.
			throw new IOException("Unknown host " + url.getHost() + " of " + url, e);
		}
	}

	@Override
	public HttpResponse readResponse(boolean keepResponse) throws StatusException, IOException {
		if (connection == null) {
			throw new StatusException("Cannot read the HTTP response of " + url + ": the request has not been sent.");
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			statusCode = connection.getResponseCode();
			// Status 400 and above come on the error stream, which can be null; the content then
			// stays empty.
			InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				try (InputStream stream = in) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = stream.read(buffer)) >= 0) {
						content.write(buffer, 0, read);
					}
				}
			}
		} catch (IOException e) {
			// statusCode > 0 means the status line was read; with keepResponse the bytes read so
			// far are returned instead of the error.
			if (keepResponse && statusCode > 0) {
				Logger.logWarning("Reading the HTTP response of " + url + " failed, keeping the " + content.size()
						+ " bytes read: " + e.getMessage());
			} else if (dumpOnError) {
				throw new IOException(e.getMessage() + "\n" + dump(content.toByteArray()), e);
			} else {
				throw e;
			}
		}
		String contentType = connection.getContentType();
		String charset = charsetOf(contentType);
		return new HttpResponse(content.toByteArray(), connection.getLastModified(), contentType, fileNameOf(url),
				charset, null);
	}

	/**
	 * @return the request line, the header fields sent and received and the beginning of the body
	 */
	private String dump(byte[] received) {
		StringBuilder sb = new StringBuilder();
		sb.append(getMethod()).append(' ').append(url).append('\n');
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				String name = header.getKey();
				// credentials are left out
				boolean secret = name != null && name.toLowerCase().contains("authorization");
				sb.append(name).append(": ").append(secret ? "..." : header.getValue()).append('\n');
			}
		}
		sb.append("HTTP ").append(statusCode).append('\n');
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			// The null key holds the status line, already written from statusCode.
			if (field.getKey() != null) {
				sb.append(field.getKey()).append(": ").append(String.join(", ", field.getValue())).append('\n');
			}
		}
		// At most 4096 bytes of the body, decoded as UTF-8 whatever its charset; a character cut
		// at the end shows as a replacement character.
		int length = Math.min(received.length, MAX_DUMP_BODY);
		sb.append(new String(received, 0, length, StandardCharsets.UTF_8));
		return sb.toString();
	}

	private static String charsetOf(String contentType) {
		if (contentType == null)
			return null;
		for (String part : contentType.split(";")) {
			String p = part.trim();
			if (p.toLowerCase().startsWith("charset=")) {
				// "text/html; Charset=\"utf-8\"" gives utf-8; the parameter name matches in any
				// case.
				return p.substring(8).replace("\"", "").trim();
			}
		}
		return null;
	}

	private static String fileNameOf(URL url) {
		String path = url.getPath();
		// "/crl/ca1.crl" gives "ca1.crl"; a path that is empty or ends in '/' gives null.
		int slash = path.lastIndexOf('/');
		String name = path.substring(slash + 1);
		return name.isEmpty() ? null : name;
	}

	@Override
	public String[] getHeaderValues(String header) {
		if (connection == null) {
			return null;
		}
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			// Names match in any case; the values of the first matching field are returned.
			if (field.getKey() != null && field.getKey().equalsIgnoreCase(header)) {
				return field.getValue().toArray(new String[0]);
			}
		}
		return null;
	}

	@Override
	public X509CertImpl[] getServerCertificates() throws IOException {
		// Read once and kept; later calls return the same array.
		if (serverCertificates != null) {
			return serverCertificates;
		}
		if (!(connection instanceof HttpsURLConnection)) {
			return null;
		}
		// Valid only after connect; before it the JDK throws IllegalStateException.
		Certificate[] certificates = ((HttpsURLConnection) connection).getServerCertificates();
		List<X509CertImpl> chain = new ArrayList<>(certificates.length);
		for (Certificate certificate : certificates) {
			try {
				chain.add(new X509CertImpl(certificate.getEncoded()));
			} catch (Exception e) {
				throw new IOException("Cannot read the certificate of the server " + url + ": " + e.getMessage(), e);
			}
		}
		serverCertificates = chain.toArray(new X509CertImpl[0]);
		return serverCertificates;
	}

	@Override
	public int getResponseCode() throws IOException {
		if (connection == null) {
			return -1;
		}
		// Also kept for getStatusCode.
		statusCode = connection.getResponseCode();
		return statusCode;
	}

	/**
	 * @return the HTTP status code read, 0 before a status line has been read
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Releases the connection.
	 */
	public void close() {
		if (connection != null) {
			connection.disconnect();
		}
	}


	/**
	 * Restricts the TLS versions of the sockets it makes.
	 */
	private static final class VersionSocketFactory extends SSLSocketFactory {
		private final SSLSocketFactory delegate;
		private final int minVersionMinor;
		private final int maxVersionMinor;

		VersionSocketFactory(SSLSocketFactory delegate, int minVersionMinor, int maxVersionMinor) {
			this.delegate = delegate;
			this.minVersionMinor = minVersionMinor;
			this.maxVersionMinor = maxVersionMinor;
		}

		private java.net.Socket restrict(java.net.Socket socket) {
			// Other sockets are returned unchanged.
			if (socket instanceof SSLSocket) {
				SSLSocket ssl = (SSLSocket) socket;
				SSLParameters parameters = ssl.getSSLParameters();
				// Picks from what the socket supports and currently enables, within the minor
				// version bounds.
				parameters.setProtocols(TlsSocket.selectProtocols(ssl.getSupportedProtocols(), parameters.getProtocols(),
						minVersionMinor, maxVersionMinor));
				ssl.setSSLParameters(parameters);
			}
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			// Cipher suites are passed through unrestricted.
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}

		@Override
		public java.net.Socket createSocket() throws IOException {
			return restrict(delegate.createSocket());
		}

		@Override
		public java.net.Socket createSocket(java.net.Socket s, String host, int port, boolean autoClose)
				throws IOException {
			return restrict(delegate.createSocket(s, host, port, autoClose));
		}

		@Override
		public java.net.Socket createSocket(String host, int port) throws IOException {
			return restrict(delegate.createSocket(host, port));
		}

		@Override
		public java.net.Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort)
				throws IOException {
			return restrict(delegate.createSocket(host, port, localHost, localPort));
		}

		@Override
		public java.net.Socket createSocket(java.net.InetAddress host, int port) throws IOException {
			return restrict(delegate.createSocket(host, port));
		}

		@Override
		public java.net.Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress localAddress,
				int localPort) throws IOException {
			return restrict(delegate.createSocket(address, port, localAddress, localPort));
		}
	}
}
