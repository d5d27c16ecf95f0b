package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.util.Collection;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserCertificate;

/**
 * Implementation of the connection to a client. The connection process is
 * implemented inside the run() method. It is opened by the
 * {@link WebServer} and can be closed by its connection monitor.
 */
public class ServerConnection extends SecAppServerThread implements Encodings {

	protected static long connectionCounter = 0;

	private boolean closed; // Flag, if the connection is closed.
	/** How often the requests of this connection took its output stream to answer. */
	private volatile long answers;
	/**
	 * The related http server.
	 */
	@NotNull
	private final WebServer server;

	/**
	 * id of this connection
	 */
	protected String connectionId;

	/**
	 * number of requests handled via this connection
	 */
	private long requestCount;
	private String requestPath;
	private long requestStartTime;
	private long requestEndTime;
	private final Queue<HttpRequestHandler> activeRequests;

	public ServerConnection(@NotNull WebServer server, @NotNull Socket socket) {
		super(socket, null);

		this.server = Objects.requireNonNull(server, "Cannot create webserver connection. Webserver instance is null.");

		// The id is taken before the increment, so the first connection is Conn-0.
		connectionId = "Conn-" + ServerConnection.connectionCounter++;
		// The thread name chains the server name and id. Request threads append ">Req-n".
		setName(server.getName() + ">" + getConnectionId());
		activeRequests = new ConcurrentLinkedQueue<>();

		// overflow protection
		if (ServerConnection.connectionCounter+1 == Long.MAX_VALUE) {
			Logger.logInfo("Reset counter of processed requests due to long domain range exceeding.");
			ServerConnection.connectionCounter = 0;
		}
	}

	/**
	 * Processing the HTTP request
	 */
	@Override
	public void run() {
		InputStream is = null;
		try {
			Socket socket = this.socket;
			InetAddress address = getRemoteAddress();

			is = getInputStream();
			AppContext context = AppContext.getInstance();

			// Handle multiple requests. Exit loop if connection is closed or
			// no persistent connection is requested.
			this.requestCount = 0L;
			while (true) {
				Logger.logVerbose("Expecting " + this.requestCount + ". HTTP request from '" + address + "' from port " + socket.getPort());

				readPeerCertificate(this.socket);

				HttpRequestHandler requestHandler = createRequest();
				// This is checked before reading, so a connection closed by the monitor stops
				// without blocking on input.
				if (isClosed() || isInputClosed()) { // Connection is closed.
					requestHandler.close();
					return;
				}

				try {
					requestHandler.readRequest(is);
				}
				catch (StatusException statusException) {
					// Status 423 ends the connection without logging an error. Any other status is
					// wrapped and logged through logSendFailure.
					if (statusException.getStatus() == 423) {
						requestHandler.close();
						return;
					}
					else {
						throw new StatusException("HTTP request header for request " + this.requestCount + " in connection " + this + " could not be read.", statusException);
					}
				}
				catch (SocketException se) {
					// Only "Socket closed" after closeConnection() returns here. Other socket
					// errors fall through to the null check below.
					if ("Socket closed".equals(se.getMessage())) {
						// The connection has been closed.
						if (this.closed) {
							requestHandler.close();
							return;
						}
					}
				}

				// A missing request or path also covers a read that ended in a swallowed
				// SocketException.
				if (requestHandler.getRequest() == null || requestHandler.getPath() == null) {
					requestHandler.close();
					// If there was nothing or something illegal read, the
					// connection
					// will be closed.
					return;
				}

				requestPath = requestHandler.getPath().getPath();
				boolean persistentConn = requestHandler.hasValidRequest();

				if (isClosed() || isOutputClosed()) {
					requestHandler.close();
					Logger.logWarning("The webserver socket has been closed or the output has been shutdown before the request could be processed.");
					return;
				}

				// A disallowed request gets a not-found response, and the connection ends.
				if (!RequestChecker.isAllowed(requestHandler.getPath(), requestHandler.getRequest(), requestHandler.getOriginId())) {
					requestHandler.sendNotFound(requestHandler.getRequest().getPath());
					requestHandler.close();
					return;
				}

				// Each request is dispatched on its own daemon thread, so this loop can read the
				// next request. An end time of -1 marks the request as running, which keeps the
				// monitor from expiring it.
				Thread t = new Thread(() -> {
					Logger.logVerbose("Create new instance of webserver request " + this.requestCount);
					HttpRequestHandler reqHandl3r = HandlerFactory.createHandler(requestHandler);

					requestStartTime = System.currentTimeMillis();
					requestEndTime = -1;
					activeRequests.add(reqHandl3r);
					try {

					// Check if this server is in maintenance mode
					if (!context.isAllowedDuringMaintenance(address)) {
						reqHandl3r.sendError(HttpURLConnection.HTTP_FORBIDDEN,
								"This server is in maintenance mode.", true);
					} else {
						SecPkiSessionRegistry.getInstance().ensureRequestScope();

						if (reqHandl3r instanceof SecSignIdWebServer) {
							SecPkiSessionRegistry.getInstance().registerRequestScoped(SecSignIdWebServer.class, (SecSignIdWebServer) reqHandl3r);
							SecPkiSessionRegistry.getInstance().registerRequestScoped(SecAppServerThread.class, this);
						}

						// Handle this request
						reqHandl3r.logRequestStart();
						// Counted per request: the next request of a persistent connection may start
						// before this one has finished, once its answer is out.
						long answersBefore = answers;
						try {
							reqHandl3r.dispatchRequest();
						} finally {
							// A request that sent no answer would leave its client waiting: it
							// ends with the connection.
							if (answers == answersBefore) {
								Logger.logError("The request '" + requestPath + "' sent no answer; the connection is closed.");
								closeConnection();
							}
						}
						reqHandl3r.logRequestEnd();
					}

					} finally {
						reqHandl3r.close();
						activeRequests.remove(reqHandl3r);
						requestEndTime = System.currentTimeMillis();
					}
				});
				t.setName(this.getName() + ">Req-" + this.requestCount);
				t.setDaemon(true);
				t.start();

				// A non-persistent connection waits at most 60000 ms for its request thread. After
				// that, run() returns and the finally block closes the socket, even if the thread
				// is still running.
				if (!persistentConn) {
					// Close connection by request.
					long closeDelayMillis = 1000 * 60 * 1L; // wait max. 1
															// minute before
															// force closing the
															// socket
					t.join(closeDelayMillis);
					Logger.logVerbose("Close connection as no persistent connection is requested.");
					return;
				}
				this.requestCount++;
			}

		} catch (Exception ex) {
			logSendFailure(ex);
		} finally {
			// Close the stream and the connection.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.logException(e, "Error when closing socket stream.");
				}
			}
			closeConnection();
		}
	}

	/**
	 * Create a new request object for this connection. It can be subclassed and
	 * the subclass can be used in {@link ServerConnection#run()}
	 *
	 * @return new request object for this connection.
	 */
	protected HttpRequestHandler createRequest() {
		return new HttpRequestHandler(this);
	}



	/**
	 * Close the current connection. If connection is already closed, method
	 * returns silently.
	 */
	public synchronized final void closeConnection() {
		if (this.closed) {
			return;
		}
		this.closed = true;
		if (!isOutputClosed()) {
			try {
				this.socket.close();
				Logger.logVerbose("Closed the HTTP server connection socket of connection " + getConnectionId() + ".");
			} catch (Exception ex) {
				Logger.logWarning("Could not close the HTTP server connection socket: " + ex.getMessage());
				Logger.logException(ex);
			}
		}
	}

	final void writeBytes(byte[] bytes) throws IOException {
		writeBytes(bytes, true);
	}

	final void writeBytes(byte[] bytes, boolean flush) throws IOException {
		OutputStream out = getOutputStream();

		// With null bytes, only a flush is done.
		if (bytes != null) {
			out.write(bytes);
		}

		if (flush) {
			out.flush();
		}
	}

	public boolean isClosed() {
		return closed;
	}

	protected WebServer getWebServer() {
		return server;
	}

	/**
	 * This returns the queue itself, not a copy.
	 */
	public Collection<? extends HttpRequestHandler> getActiveRequests() {
		return activeRequests;
	}

	public String getConnectionId() {
		return connectionId;
	}

	/** The name of the connection, used in thread names; the same as the connection id. */
	public String getConnectionName() {
		return getConnectionId();
	}

	public long getRequestCount() {
		return requestCount;
	}

	public String getRequestPath() {
		return requestPath;
	}

	public long getRequestStartTime() {
		return requestStartTime;
	}

	public long getRequestEndTime() {
		return requestEndTime;
	}

	/** The number of answers that the requests of this connection have begun to send. */
	public long getAnswers() {
		return answers;
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		answers++;
		return super.getOutputStream();
	}

	@Override
	public Long getSessionOrgId() {
		if (getUserId() != null) {
			return getUserId().getOrgId();
		}

		return null;
	}

	/** The origin of the site that the current request reaches: the base URL of its organisation. */
	public String getOrigin() {
		HttpRequestHandler request = activeRequests.peek();
		return OrgConfigDao.getBaseUrl(request == null ? null : request.getOriginId());
	}

	/** The WebAuthn relying party of {@link #getOrigin()}: its host. */
	public String getRpId() throws java.net.MalformedURLException {
		return CrlUrl.rpIdFromUrl(getOrigin());
	}

	/** The TLS client certificate of the API client, or null. */
	public UserCertificate getLoginCertificate() {
		return getUserCertificate();
	}

	/** Logs the API client in with its TLS client certificate; see {@link #authenticateCertificate(String, boolean, Connection)}. */
	public boolean loginWithCertificate(String orgShortName, boolean isLogin, Connection connection) throws StatusException {
		return authenticateCertificate(orgShortName, isLogin, connection);
	}

	/** Answers the API request with the error message. */
	public void setErrorMessage(String errorMsg) {
		sendErrorMessage(errorMsg);
	}

	/** Authenticates the API client of the request, checks its rights and runs the request. */
	public void checkAuthorization(Connection connection) throws StatusException {
		dispatchRequest(connection);
	}

	/**
	 * Logs a failing data transmission with the appropriate log level. If the connection was likely closed by the client or remote
	 * the log level will be warn. Otherwise it will be severe.
	 * @param exception the failure to log
	 */
	static void logSendFailure(@NotNull Exception exception) {
		String message = exception.getMessage();
		if (message != null && (
				message.startsWith("Broken pipe")
				|| message.startsWith("Socket closed")
				|| message.startsWith("Connection reset")
				|| message.startsWith("output already shut down")
				|| message.startsWith("Client closed the TCP connection")
				|| message.startsWith("The client has closed the socket")
				|| message.startsWith("Software caused connection abort")
				|| message.contains("TLS record layer version"))
		) {
			Logger.logWarning("Web server send content failed: " + exception.getMessage());
		}
		else {
			Logger.logException(exception, "Web server send content failed: " + exception.getMessage());
		}
	}

}
