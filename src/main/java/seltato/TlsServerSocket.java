package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The server socket of a TLS server. Each accepted connection authenticates the server with the
 * credentials that the server context chooses for the server name the client indicated, and
 * offers the application protocol the context selects. The handshake takes place when the
 * accepted {@link TlsSocket} is first used.
 */
public class TlsServerSocket {

	private final ServerSocket socket;

	private TlsServerContext tlsConfig;

	/** The TLS context of connections that choose their credentials by server name. */
	private SSLContext sslContext;

	/**
	 * Binds to the port on all addresses.
	 *
	 * @param tlsConfig the settings of the TLS server
	 * @param port the port to bind to
	 */
	public TlsServerSocket(TlsServerContext tlsConfig, int port) throws IOException {
		this(tlsConfig, port, 0);
	}

	/**
	 * Binds to the port on all addresses.
	 *
	 * @param backlog the most connections waiting to be accepted, 0 for the platform's default
	 */
	public TlsServerSocket(TlsServerContext tlsConfig, int port, int backlog) throws IOException {
		this(tlsConfig, port, backlog, null);
	}

	/**
	 * @param tlsConfig the settings of the TLS server
	 * @param port the port to bind to
	 * @param backlog the most connections waiting to be accepted, 0 for the platform's default
	 * @param bindAddress (may be null for all addresses) the address to bind to
	 */
	public TlsServerSocket(TlsServerContext tlsConfig, int port, int backlog, InetAddress bindAddress)
			throws IOException {
		this.tlsConfig = tlsConfig;
		this.socket = new ServerSocket(port, backlog, bindAddress);
	}

	/**
	 * Accepts the next connection.
	 *
	 * @param minVersionMinor the lowest TLS version accepted, as a minor version number (see {@link TlsSocket})
	 * @param maxVersionMinor the highest TLS version accepted
	 * @param requestCertificate whether the client is asked for its certificate; any certificate is
	 *            accepted in the handshake and left to the application to check
	 * @return the TLS connection
	 */
	public TlsSocket accept(int minVersionMinor, int maxVersionMinor, boolean requestCertificate)
			throws IOException, GeneralSecurityException {
		SSLContext context;
		// Synchronized with setTlsConfig, so an accept sees either the old context or a new one
		// built after the reset.
		synchronized (this) {
			if (sslContext == null) {
				// Built once and shared; without fixed credentials the key manager asks the
				// current server context on each handshake.
				sslContext = createContext(null, null);
			}
			context = sslContext;
		}
		return accept(context, minVersionMinor, maxVersionMinor, requestCertificate);
	}

	/**
	 * Accepts the next connection with the platform's TLS versions.
	 *
	 * @param credentials (may be null to choose them by server name) the credentials of the server
	 * @param trustedCertificates (may be null to accept any) the certificates a client certificate
	 *            must chain to
	 * @param clientAuth whether the client is asked for its certificate
	 * @return the TLS connection
	 */
	public TlsSocket accept(TlsServerCredentials credentials, X509CertImpl[] trustedCertificates, boolean clientAuth)
			throws IOException, GeneralSecurityException {
		// With both null the shared context is used. Otherwise a context, with its own trust
		// store, is built for this call alone and never cached.
		SSLContext context = credentials == null && trustedCertificates == null ? null
				: createContext(credentials, trustedCertificates);
		if (context == null) {
			// 0 lies outside 1 to 4, so the platform's default protocols are used.
			return accept(0, 0, clientAuth);
		}
		return accept(context, 0, 0, clientAuth);
	}

	private TlsSocket accept(SSLContext context, int minVersionMinor, int maxVersionMinor, boolean requestCertificate)
			throws IOException {
		Socket plain = socket.accept();
		SSLSocket ssl;
		try {
			// Closing the TLS socket also closes the accepted connection (autoClose). If wrapping
			// fails, the accepted connection is closed here before rethrowing.
			ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, null, true);
		} catch (IOException | RuntimeException e) {
			plain.close();
			throw e;
		}
		// Server mode must be set before the first handshake.
		ssl.setUseClientMode(false);
		SSLParameters parameters = ssl.getSSLParameters();
		parameters.setProtocols(TlsSocket.selectProtocols(ssl.getSupportedProtocols(), parameters.getProtocols(),
				minVersionMinor, maxVersionMinor));
		// Asks for a certificate without requiring it; a client that sends none still completes
		// the handshake.
		parameters.setWantClientAuth(requestCertificate);
		ssl.setSSLParameters(parameters);
		// The selector runs in each handshake and reads the server context at that time, so a
		// later setTlsConfig applies to later handshakes.
		ssl.setHandshakeApplicationProtocolSelector((sslSocket, offered) -> selectApplicationProtocol(sslSocket, offered));
		return new TlsSocket(ssl);
	}

	/**
	 * The application protocol the server context chooses, or none ("").
	 */
	private String selectApplicationProtocol(SSLSocket sslSocket, List<String> offered) {
		TlsServerContext config = getTlsConfig();
		if (config == null || offered == null) {
			// "" means no application protocol is used; returning null would make the platform
			// fail the handshake.
			return "";
		}
		byte[][] names = new byte[offered.size()][];
		for (int i = 0; i < names.length; i++) {
			// ISO-8859-1 maps each char below 256 to one byte and back, so such names keep their
			// bytes unchanged.
			names[i] = offered.get(i).getBytes(StandardCharsets.ISO_8859_1);
		}
		// The handshake session, because the connection's session is not complete while the
		// selector runs.
		byte[] selected = config.selectApplicationProtocol(names, getServerName(sslSocket.getHandshakeSession()));
		return selected == null ? "" : new String(selected, StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return the host name the client indicated, or null
	 */
	private static String getServerName(SSLSession session) {
		if (session instanceof ExtendedSSLSession) {
			// Only the first host name counts.
			for (SNIServerName name : ((ExtendedSSLSession) session).getRequestedServerNames()) {
				if (name instanceof SNIHostName) {
					return ((SNIHostName) name).getAsciiName();
				}
			}
		}
		return null;
	}

	private SSLContext createContext(TlsServerCredentials credentials, X509CertImpl[] trustedCertificates)
			throws GeneralSecurityException, IOException {
		TrustManager clientTrust;
		if (trustedCertificates == null) {
			clientTrust = new TlsSocket.AcceptingTrustManager();
		} else {
			KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty store; entries cannot be set before this.
			anchors.load(null, null);
			for (int i = 0; i < trustedCertificates.length; i++) {
				// Aliases trusted0, trusted1, ... keep each certificate a separate entry.
				anchors.setCertificateEntry("trusted" + i, toX509Certificate(trustedCertificates[i]));
			}
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(anchors);
			// The first trust manager of the default factory is the X.509 one.
			clientTrust = factory.getTrustManagers()[0];
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(new KeyManager[] { new CredentialsKeyManager(credentials) }, new TrustManager[] { clientTrust },
				AppContext.getSecureRandom());
		TlsServerContext config = getTlsConfig();
		if (config != null && config.getMaxLifetimeMillis() > 0) {
			// Milliseconds to seconds, at least 1 and at most Integer.MAX_VALUE: 90000 gives 90,
			// 500 gives 1.
			context.getServerSessionContext().setSessionTimeout((int) Math.min(Integer.MAX_VALUE,
					Math.max(1, config.getMaxLifetimeMillis() / 1000)));
		}
		return context;
	}

	private static X509Certificate toX509Certificate(X509CertImpl certificate) throws GeneralSecurityException {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificate.getDerEncoded()));
	}

	/**
	 * @return the bound server socket
	 */
	public ServerSocket getServerSocket() {
		return socket;
	}

	/**
	 * @return the bound server socket
	 */
	public ServerSocket getSocket() {
		return getServerSocket();
	}

	public synchronized void setTlsConfig(TlsServerContext tlsConfig) {
		this.tlsConfig = tlsConfig;
		// The session lifetime is set up from the settings with the next context.
		this.sslContext = null;
	}

	public synchronized TlsServerContext getTlsConfig() {
		return tlsConfig;
	}

	public void close() throws IOException {
		socket.close();
	}

	/**
	 * Gives the handshake the credentials the server context chooses for the indicated server name,
	 * or the given ones. The server name is the alias of the credentials.
	 */
	private final class CredentialsKeyManager extends X509ExtendedKeyManager {

		private final TlsServerCredentials fixed;

		CredentialsKeyManager(TlsServerCredentials fixed) {
			this.fixed = fixed;
		}

		private TlsServerCredentials credentials(String alias) {
			// Fixed credentials serve every server name.
			if (fixed != null) {
				return fixed;
			}
			TlsServerContext config = getTlsConfig();
			if (config == null) {
				return null;
			}
			try {
				// An empty alias means no server name was indicated and reaches the context as
				// null.
				return config.getServerCredentials(alias == null || alias.isEmpty() ? null : alias);
			} catch (TlsAlertException e) {
				// Returning null lets the platform see no key, instead of an exception escaping
				// the key manager.
				Logger.logWarning("No TLS server credentials: " + e.getMessage());
				return null;
			}
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket sslSocket) {
			String alias = "";
			if (sslSocket instanceof SSLSocket) {
				String serverName = getServerName(((SSLSocket) sslSocket).getHandshakeSession());
				alias = serverName == null ? "" : serverName;
			}
			TlsServerCredentials credentials = credentials(alias);
			if (credentials == null) {
				return null;
			}
			try {
				PrivateKey key = credentials.getPrivateKey();
				// The key algorithm must match the key type asked for, e.g. "RSA" or "EC";
				// otherwise null lets the platform try another key type.
				return key != null && key.getAlgorithm().equalsIgnoreCase(keyType) ? alias : null;
			} catch (TlsAlertException e) {
				Logger.logWarning("The TLS server key cannot be used: " + e.getMessage());
				return null;
			}
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			TlsServerCredentials credentials = credentials(alias);
			if (credentials == null || credentials.getCertificateChain() == null) {
				return null;
			}
			// The chain is fetched a second time; both calls must return the same chain.
			X509CertImpl[] chain = credentials.getCertificateChain();
			X509Certificate[] certificates = new X509Certificate[chain.length];
			try {
				for (int i = 0; i < chain.length; i++) {
					certificates[i] = toX509Certificate(chain[i]);
				}
			} catch (GeneralSecurityException e) {
				// An unreadable certificate fails the whole chain, so no partial chain is sent.
				Logger.logWarning("The TLS server certificate chain cannot be read: " + e.getMessage());
				return null;
			}
			return certificates;
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			TlsServerCredentials credentials = credentials(alias);
			if (credentials == null) {
				return null;
			}
			try {
				return credentials.getPrivateKey();
			} catch (TlsAlertException e) {
				Logger.logWarning("The TLS server key cannot be used: " + e.getMessage());
				return null;
			}
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return null;
		}
	}

}
