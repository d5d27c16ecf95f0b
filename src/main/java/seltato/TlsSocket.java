package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * A TLS connection. A client connection is opened to a host, or laid over a connection that is open
 * already (STARTTLS); a server connection is accepted by a {@link TlsServerSocket}. The TLS versions are
 * given by their minor version number as the TLS records carry it: 1 for TLS 1.0 up to 4 for TLS 1.3; a
 * number outside 1 to 4 leaves that bound to the platform's defaults. The handshake takes place when the
 * connection is first used or its peer's certificates are asked for.
 */
public class TlsSocket extends Socket {

	/**
	 * Indexed by minor version minus 1: minor 3 gives "TLSv1.2".
	 */
	static final String[] PROTOCOLS = { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };

	/**
	 * The Socket superclass is never connected; every overridden method goes to this socket.
	 */
	private final SSLSocket ssl;

	/**
	 * Guarded by this through handshake(); set only after a handshake that did not throw.
	 */
	private boolean handshakeDone;

	private HandshakeListener sniForwarder;

	/**
	 * Opens a client connection.
	 *
	 * @param sessionCache the client's TLS context
	 * @param minVersionMinor the lowest TLS version accepted (see the class description)
	 * @param maxVersionMinor the highest TLS version offered
	 * @param host the host to connect to
	 * @param port the port to connect to
	 * @param validateServerCertificate whether the server's certificate must be trusted by the platform and
	 *            name the host
	 * @param serverName (may be null) the name sent as server name indication
	 */
	public TlsSocket(TlsSessionCache sessionCache, int minVersionMinor, int maxVersionMinor, String host, int port,
			boolean validateServerCertificate, String serverName) throws IOException {
		this(sessionCache, minVersionMinor, maxVersionMinor, host, port, validateServerCertificate, serverName, 0);
	}

	/**
	 * Opens a client connection, see {@link #TlsSocket(TlsSessionCache, int, int, String, int, boolean, String)}.
	 *
	 * @param timeout the time in milliseconds to connect and to wait for data, 0 for no limit
	 */
	public TlsSocket(TlsSessionCache sessionCache, int minVersionMinor, int maxVersionMinor, String host, int port,
			boolean validateServerCertificate, String serverName, int timeout) throws IOException {
		Socket plain = new Socket();
		// A negative timeout is treated as 0, no limit, since connect rejects negative values.
		plain.connect(new InetSocketAddress(host, port), Math.max(0, timeout));
		// The same limit applies to every read, the handshake's included.
		plain.setSoTimeout(Math.max(0, timeout));
		this.ssl = createClientSocket(plain, host, port, minVersionMinor, maxVersionMinor, validateServerCertificate,
				serverName);
	}

	/**
	 * Lays a client TLS connection over a connection that is open already, e.g. after STARTTLS, and
	 * runs the handshake at once; a failed handshake gives a TlsAlertException.
	 *
	 * @param plain the open connection
	 */
	public TlsSocket(TlsSessionCache sessionCache, int minVersionMinor, int maxVersionMinor, String host, int port,
			Socket plain, boolean validateServerCertificate, String serverName) throws IOException, TlsAlertException {
		this.ssl = createClientSocket(plain, host, port, minVersionMinor, maxVersionMinor, validateServerCertificate,
				serverName);
		try {
			// Handshaking now makes a STARTTLS failure show up here. Only SSLHandshakeException is
			// wrapped; other IOExceptions pass through unchanged.
			this.ssl.startHandshake();
			this.handshakeDone = true;
		} catch (javax.net.ssl.SSLHandshakeException e) {
			throw new TlsAlertException("TLS handshake with " + host + ":" + port + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Lays a server TLS connection over a connection that is open already (STARTTLS) and runs the
	 * handshake at once; a failed handshake gives a TlsAlertException. A client certificate is asked
	 * for if the server settings say so; any is accepted and left to the application to check.
	 *
	 * @param tlsConfig the settings of the TLS server
	 * @param plain the open connection
	 * @param key the private key the server authenticates with
	 * @param certificateChain the certificates of the key, its own first
	 * @param parameters (may be null) its protocols are the TLS versions accepted; none for the
	 *            platform's defaults
	 */
	public TlsSocket(TlsServerContext tlsConfig, Socket plain, PrivateKey key, X509CertImpl[] certificateChain,
			SSLParameters parameters) throws IOException, TlsAlertException {
		SSLContext context;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// Each certificate goes through its DER form into the platform's X.509 type.
			X509Certificate[] chain = new X509Certificate[certificateChain.length];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = (X509Certificate) factory
						.generateCertificate(new ByteArrayInputStream(certificateChain[i].getDerEncoded()));
			}
			context = SSLContext.getInstance("TLS");
			context.init(new KeyManager[] { new FixedKeyManager(key, chain) },
					new TrustManager[] { new AcceptingTrustManager() }, AppContext.getSecureRandom());
		} catch (GeneralSecurityException e) {
			throw new TlsAlertException("Cannot set up TLS with the server key: " + e.getMessage(), e);
		}
		// The same conversion as in TlsServerSocket: at least 1 second, capped to int.
		if (tlsConfig.getMaxLifetimeMillis() > 0) {
			context.getServerSessionContext().setSessionTimeout((int) Math.min(Integer.MAX_VALUE,
					Math.max(1, tlsConfig.getMaxLifetimeMillis() / 1000)));
		}
		// No peer host on the server side. Closing the TLS socket closes the given connection too.
		this.ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, null, true);
		ssl.setUseClientMode(false);
		SSLParameters sslParameters = ssl.getSSLParameters();
		// Only versions the platform supports are kept; if none are left, the platform's defaults
		// stay.
		if (parameters != null && parameters.getProtocols() != null) {
			List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
			String[] protocols = Arrays.stream(parameters.getProtocols()).filter(supported::contains).toArray(String[]::new);
			if (protocols.length > 0) {
				sslParameters.setProtocols(protocols);
			}
		}
		sslParameters.setWantClientAuth(tlsConfig.isClientAuthRequired());
		ssl.setSSLParameters(sslParameters);
		try {
			ssl.startHandshake();
			handshakeDone = true;
		} catch (javax.net.ssl.SSLHandshakeException e) {
			throw new TlsAlertException("TLS handshake with " + plain.getInetAddress() + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Wraps a server connection accepted by a {@link TlsServerSocket}.
	 */
	TlsSocket(SSLSocket accepted) {
		// The handshake is left to the first use.
		this.ssl = accepted;
	}

	private static SSLSocket createClientSocket(Socket plain, String host, int port, int minVersionMinor,
			int maxVersionMinor, boolean validateServerCertificate, String serverName) throws IOException {
		SSLContext context;
		try {
			context = SSLContext.getInstance("TLS");
			// Without validation every server certificate is accepted, e.g. to read a server's chain.
			// A client process has no context: the platform's random source serves.
			context.init(null, validateServerCertificate ? null : new TrustManager[] { new AcceptingTrustManager() },
					null == AppContext.getCurrent() ? null : AppContext.getSecureRandom());
		} catch (GeneralSecurityException e) {
			plain.close();
			throw new IOException("Cannot set up TLS: " + e.getMessage(), e);
		}
		// Host and port key the session for resumption and are the name that HTTPS identification
		// checks.
		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, host, port, true);
		SSLParameters parameters = socket.getSSLParameters();
		parameters.setProtocols(selectProtocols(socket.getSupportedProtocols(), parameters.getProtocols(),
				minVersionMinor, maxVersionMinor));
		if (validateServerCertificate) {
			// The certificate must then name the host, as for HTTPS.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
		}
		// An address given as numbers is no host name and is not sent as server name indication.
		if (serverName != null && !serverName.isEmpty() && !Character.isDigit(serverName.charAt(serverName.length() - 1))) {
			parameters.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
		}
		socket.setSSLParameters(parameters);
		// Client mode must be set before the first handshake.
		socket.setUseClientMode(true);
		return socket;
	}

	/**
	 * The protocols from the lowest to the highest version that the platform supports; with a bound outside
	 * 1 to 4 (or none of them supported) the platform's default protocols.
	 */
	static String[] selectProtocols(String[] supported, String[] defaults, int minVersionMinor, int maxVersionMinor) {
		// Example: min 3 and max 4 give TLSv1.2 and TLSv1.3 if supported, lowest first. A min
		// above the max selects nothing and so gives the defaults.
		if (minVersionMinor < 1 || minVersionMinor > 4 || maxVersionMinor < 1 || maxVersionMinor > 4) {
			return defaults;
		}
		List<String> protocols = new ArrayList<>();
		for (int minor = minVersionMinor; minor <= maxVersionMinor; minor++) {
			for (String protocol : supported) {
				if (protocol.equals(PROTOCOLS[minor - 1])) {
					protocols.add(protocol);
				}
			}
		}
		// None of the wanted versions supported: the defaults.
		return protocols.isEmpty() ? defaults : protocols.toArray(new String[0]);
	}

	/**
	 * Gets the certificates of the peer, its own first; the handshake is made if it has not been yet.
	 *
	 * @return the certificates, or null if the peer sent none (a client that was not asked for one)
	 */
	public X509CertImpl[] getPeerCertificates() throws IOException {
		// Handshaking first lets a failure throw; the platform's getSession would instead give an
		// invalid session.
		handshake();
		Certificate[] chain;
		try {
			chain = ssl.getSession().getPeerCertificates();
		} catch (SSLPeerUnverifiedException e) {
			// Thrown when the peer sent no certificate.
			return null;
		}
		X509CertImpl[] certificates = new X509CertImpl[chain.length];
		for (int i = 0; i < chain.length; i++) {
			try {
				// One unreadable certificate fails the whole call.
				certificates[i] = new X509CertImpl(chain[i].getEncoded());
			} catch (ParseException | GeneralSecurityException e) {
				throw new IOException("Cannot read certificate " + i + " of the TLS peer: " + e.getMessage(), e);
			}
		}
		return certificates;
	}

	/**
	 * @return the negotiated TLS version, e.g. "TLSv1.3"; the handshake is made if it has not been yet
	 */
	public String getProtocol() throws IOException {
		handshake();
		return ssl.getSession().getProtocol();
	}

	/**
	 * Gets the host name the client asked for by server name indication, on a server connection.
	 *
	 * @return the name, or null if the client sent none
	 */
	public String getProtocolVersion() {
		// A failed handshake is logged and gives null, just as no indicated name does.
		try {
			handshake();
		} catch (IOException e) {
			Logger.logWarning("The TLS handshake failed: " + e.getMessage());
			return null;
		}
		SSLSession session = ssl.getSession();
		if (session instanceof ExtendedSSLSession) {
			for (SNIServerName name : ((ExtendedSSLSession) session).getRequestedServerNames()) {
				if (name instanceof SNIHostName) {
					return ((SNIHostName) name).getAsciiName();
				}
			}
		}
		return null;
	}

	/**
	 * Makes the handshake unless it has been made: a second one would renegotiate.
	 */
	private synchronized void handshake() throws IOException {
		// Synchronized, so two threads do not both start the handshake.
		if (!handshakeDone) {
			ssl.startHandshake();
			handshakeDone = true;
		}
	}

	/**
	 * @return the session of the connection; the handshake is made if it has not been yet
	 */
	public SSLSession getSession() throws IOException {
		handshake();
		return ssl.getSession();
	}

	/**
	 * Sets the listener that is told the server name a client indicates. The platform's TLS reads the
	 * ClientHello itself, so the listener keeps no part in the handshake.
	 */
	public void setSniForwarder(HandshakeListener sniForwarder) {
		this.sniForwarder = sniForwarder;
	}

	/**
	 * @return the connection as the platform's TLS socket
	 */
	public SSLSocket getSslSocket() {
		return ssl;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return ssl.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return ssl.getOutputStream();
	}

	@Override
	public synchronized void close() throws IOException {
		// Closes the underlying connection too, since every socket here is wrapped with autoClose.
		ssl.close();
	}

	@Override
	public boolean isClosed() {
		return ssl.isClosed();
	}

	@Override
	public boolean isConnected() {
		return ssl.isConnected();
	}

	@Override
	public InetAddress getInetAddress() {
		return ssl.getInetAddress();
	}

	@Override
	public int getPort() {
		return ssl.getPort();
	}

	@Override
	public InetAddress getLocalAddress() {
		return ssl.getLocalAddress();
	}

	@Override
	public int getLocalPort() {
		return ssl.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return ssl.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return ssl.getLocalSocketAddress();
	}

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		ssl.setSoTimeout(timeout);
	}

	@Override
	public synchronized int getSoTimeout() throws SocketException {
		return ssl.getSoTimeout();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		ssl.setKeepAlive(on);
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		ssl.setTcpNoDelay(on);
	}

	@Override
	public void shutdownInput() throws IOException {
		ssl.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		ssl.shutdownOutput();
	}

	@Override
	public String toString() {
		return "TLS " + ssl;
	}

	/**
	 * The one key and chain a server connection authenticates with.
	 */
	private static final class FixedKeyManager extends X509ExtendedKeyManager {

		private static final String ALIAS = "server";

		private final PrivateKey key;
		private final X509Certificate[] chain;

		FixedKeyManager(PrivateKey key, X509Certificate[] chain) {
			this.key = key;
			this.chain = chain;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			// Only a key of the asked type is offered; null lets the platform try another key
			// type.
			return key.getAlgorithm().equalsIgnoreCase(keyType) ? ALIAS : null;
		}

		@Override
		public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
			// Engine connections get the same answer as socket connections.
			return chooseServerAlias(keyType, issuers, null);
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return new String[] { ALIAS };
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return chain;
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return key;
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

	/**
	 * Accepts every certificate chain of the peer, for connections whose peer certificate is not
	 * validated in the handshake (or is validated by the application after it).
	 */
	static final class AcceptingTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
			// Every client certificate is accepted.
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
			// Every server certificate is accepted.
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// No issuers are named in the certificate request, so the client may send any
			// certificate.
			return new X509Certificate[0];
		}
	}

}
