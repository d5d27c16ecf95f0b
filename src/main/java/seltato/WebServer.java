package seltato;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of a basic HTTP server.
 *
 */
public class WebServer extends Thread {

	private ServerSocket serverSocket;
	private String bindAddress;
	private int port;
	protected HashSet<ServerConnection> connections; // Open connections

	private ConnectionMonitor connectionMonitor; // Connection watchdog thread.
	protected int maxConnections; // Maximum number of open connections. If it
									// is exceeded, the new connection is
									// rejected. 0 or less means no limit.
	protected int monitorWaitMillis; // Milliseconds between the watchdog's
										// checks of the connections on
										// timeout or finish.
	private Date lastDumpTime;
	/**
	 * Once open connections exceed this count, they are logged (rate limited), but nothing is
	 * rejected.
	 */
	private int softConnectionLimit;



	/**
	 * Constructor to set a basic HTTP server context to provide default
	 * settings.
	 *
	 * @param secure
	 *            flag to determine whether the server connections are secure
	 * @throws StatusException if the server socket cannot be bound to the configured port
	 */
	public WebServer(boolean secure) throws StatusException {
		// Public servers run as daemon threads and do not keep the JVM alive on their own.
		this(secure, true);
	}

	/**
	 * Constructor to set a basic HTTP server context to provide default
	 * settings.
	 *
	 * @param secure
	 *            flag to determine whether the server connections are secure
	 * @param daemon
	 *            flag if the server thread should be a daemon thread
	 * @throws StatusException if the server socket cannot be bound to the configured port
	 */
	protected WebServer(boolean secure, boolean daemon) throws StatusException {
		this.setDaemon(daemon);
		// NORM_PRIORITY - 4 = 5 - 4 = 1, the same as Thread.MIN_PRIORITY.
		setPriority(Thread.NORM_PRIORITY - 4);
		setName("HTTPd-" + ObjectIds.idOf(this) + ">" + ObjectIds.newId());

		ServerOptions conf = getSettings();

		connections = new HashSet<>();

		// These getters are called from the constructor, before any subclass fields are
		// initialized. Overrides must not depend on subclass state.
		this.maxConnections = this.getMaxConnections(conf);
		this.softConnectionLimit = conf.getWebServerNumberConnLog();
		// 5 * 1000 = 5000 ms. Because checks happen only at this interval, a connection can stay
		// open up to 5 s past its timeout.
		this.monitorWaitMillis = 5 * 1000;
		Logger.logInfo(getServerType() + ": maximalAllowedConnections=" + this.maxConnections);
		Logger.logInfo(getServerType() + ": connectionMonitorWait=" + this.monitorWaitMillis);

		port = this.getPort(conf);
		Logger.logInfo(getServerType() + ": port=" + this.port);

		// Binding here surfaces a busy or invalid port to the creator as StatusException, before
		// any thread starts.
		bindServerSocket(this.port, secure);
	}

	@Override
	public synchronized void start() {
		startServer();
	}

	/**
	 * connectionMonitor must be assigned before super.start(), because run() calls
	 * checkConnections() on it after any failed accept.
	 */
	public synchronized void startServer() {
		Logger.logInfo(getName() + ": Starting the " + this.getServerType() + " connection monitor.");
		connectionMonitor = new ConnectionMonitor();
		connectionMonitor.setName("ConnectionMonitor-" + ObjectIds.idOf(connectionMonitor) + ">" + ObjectIds.newId());
		connectionMonitor.setDaemon(true);
		connectionMonitor.start();

		super.start();

		// The banner is informational only. If the local host lookup fails, the failure is logged
		// and the running server is unaffected.
		try {
			String host = InetAddress.getLocalHost().getHostAddress();
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append("===============================================================================\n");
			sb.append("\n");
			sb.append("    ").append(this.getServerType()).append(" started successfully at ")
				.append(this.isSecure() ? "https" : "http").append("://").append(host).append(":").append(port).append("\n");
			sb.append("    bound to ").append(bindAddress == null ? "ALL" : bindAddress).append(" server interfaces on port ").append(port).append("\n");
			sb.append("\n");
			sb.append("===============================================================================\n");

			Logger.logInfo(sb.toString());
		} catch(Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Checks wheter this server uses HTTPS connections or not.
	 * @return true if this server accepts encrypted connections only
	 */
	protected boolean isSecure() {
		return false;
	}

	/**
	 * Start waiting for connection request.
	 */
	@Override
	public final void run() {
		Logger.logInfo("The web server is listening.");
		while (true) {
			Socket socket = null;
			try {
				socket = acceptSocket(isSecure());
				var address = socket.getInetAddress();
				Logger.logDebug("Incoming HTTP request from host address '" + address.getHostAddress() + "' from port "
						+ socket.getPort() + ".");

				// Blocked hosts are rejected before the limit check and before any connection
				// thread exists.
				IpBlocker.checkAddress(address);

				checkConnectionLimits();

				ServerConnection connection = createConnection(socket);
				// The connection is added before its thread starts, so the limit count and the
				// monitor already see it while it runs.
				synchronized (connections) {
					connections.add(connection);
				}
				connection.start();
			} catch (IpBlockedException ip) {
				Logger.logException(ip, "The web server could not accept a connection because the IP is blocked");
				try {
					socket.close();
				} catch (IOException e) {
					Logger.logWarning("The web server could not close the socket which has caused an exception in accept(): "
							+ e.getMessage());
					Logger.logException(e);
				}
			} catch (Exception e) {
				Logger.logException(e, "The web server could not accept a connection");
				if (null != socket) {
					try {
						socket.close();
					} catch (IOException ex) {
						Logger.logWarning("The web server could not close the socket which has caused an exception in accept(): "
								+ ex.getMessage());
						Logger.logException(ex);
					}
				}
				// After a failure, finished connections are pruned at once, so the count can drop
				// before the next accept. The 10 ms sleep keeps a persistent accept failure from
				// spinning the CPU.
				connectionMonitor.checkConnections();
				try {
					sleep(10);
				} catch (InterruptedException ie) {
					Logger.logWarning("Interrupted while waiting before the next web server socket accept: " + ie.getMessage());
				}
			}
		}
	}

	/**
	 * A null bind address listens on all interfaces. A backlog of 0 selects the platform default.
	 * Any failure, including an unknown host, becomes StatusException.
	 */
	protected void bindServerSocket(int port, boolean secure) throws StatusException {
		try {
			bindAddress = getBindAddress(getSettings());
			if(bindAddress == null)
				serverSocket = new ServerSocket(port);
			else
				serverSocket = new ServerSocket(port, 0, InetAddress.getByName(bindAddress));

			SocketThreadRegistry.register(serverSocket, getServerType());
		}
		catch (Exception e) {
			throw new StatusException("Could not start the web server : " + e.getMessage(), e);
		}
	}

	/**
	 * Takes the server socket to accept the next connection request to that
	 * socket. The result is a new socket for the connection to the client.
	 *
	 * @return Server socket for the connection to a client.
	 */
	protected Socket acceptSocket(boolean secure) throws IOException {
		return serverSocket.accept();
	}

	/**
	 * Creates a new {@code ServerConnection} to an client application using a
	 * socket and the {@code WebServer} object. The {@code WebServer} passes it to the
	 * child, so the child can update the {@code WebServer}'s members (f.e.
	 * adding a new connection to the connection list).
	 *
	 * @param socket
	 *            {@link Socket} to the new connection
	 * @return new created connection
	 */
	protected ServerConnection createConnection(Socket socket) {
		Logger.logFine("Create new WebServer-connection-object (current active connections: " + this.getConnectionCount() + ")");
		return new ServerConnection(this, socket);
	}

	/**
	 * Returns the number of currently open connections, independent if they are
	 * in use or not
	 *
	 * @return the number of open connections
	 */
	protected int getConnectionCount() {
		return this.connections.size();
	}

	protected Iterator<ServerConnection> getConnectionIterator() {
		return this.connections.iterator();
	}

	/**
	 * Checks if the current number of open connections exceeds the allowed maximum
	 * @throws SocketException
	 *            if there are too many open connections
	 */
	protected void checkConnectionLimits() throws SocketException {
		int connectionCount = getConnectionCount();

		if (connectionCount > softConnectionLimit) {
			logOpenConnections();
		}

		// The count is taken before the new connection is added. With maxConnections 100, a socket
		// is refused only when 101 are already open, so the set can reach 101.
		if (maxConnections > 0 && (connectionCount > maxConnections)) {
			logOpenConnections();
			throw new SocketException("Webserver is busy. Number of current open connections (" + connectionCount + ") exceeds the allowed maximum of " + this.maxConnections + " connections. Will terminate the new connection.");
		}
	}

	protected void logOpenConnections() {
		// Dumps happen at most once per 15 minutes. lastDumpTime is set before writing, so an
		// exception while logging does not trigger a repeat dump on the next check.
		if (lastDumpTime != null && lastDumpTime.after(DateUtils.minutesFromNow(-15))) {
			return;
		}

		lastDumpTime = new Date();

		// The set is copied so that sorting leaves it untouched. Connections are listed oldest
		// first.
		List<ServerConnection> sortedConnections = new LinkedList<>(this.connections);
		sortedConnections.sort(Comparator.comparingLong(ServerConnection::getCreationTime));

		Logger.logInfo("Currently open WebServer connections (Size:" + sortedConnections.size() + " Limit:" + maxConnections + "):");

		// SimpleDateFormat is not thread-safe, so new instances are created on each call.
		SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		SimpleDateFormat dateMillis = new SimpleDateFormat("HH:mm:ss.SSS");

		for (ServerConnection conn : sortedConnections) {
			StringBuilder logLine = new StringBuilder();
			logLine.append("Connection:").append(conn.getConnectionId());
			logLine.append(" Created:").append(date.format(new Date(conn.getCreationTime())));
			logLine.append(" SocketClosed:").append(conn.isOutputClosed());
			logLine.append(" ReqNumber:").append(String.format("%4d", conn.getRequestCount()));

			// A value of 0 or -1 means "not set", so only positive times are printed.
			if (conn.getRequestStartTime() > 0) {
				logLine.append(" ReqInQueue:").append(dateMillis.format(new Date(conn.getRequestStartTime())));
			}

			if (conn.getRequestEndTime() > 0) {
				logLine.append(" ReqOutQueue:").append(dateMillis.format(new Date(conn.getRequestEndTime())));
			}

			logLine.append(" Req:[").append(conn.getActiveRequests().stream().map(handler -> handler.describe(date)).collect(Collectors.joining(","))).append("]");
			logLine.append(" Client:").append(conn.getRemoteAddress());
			logLine.append(" Path:").append(conn.getRequestPath());
			Logger.logInfo(logLine.toString());
		}
	}

	protected static ServerOptions getSettings() {
		return AppContext.getInstance().getOptions();
	}

	protected int getMaxConnections(ServerOptions opts) {
		return opts.getWebServerMaxCon();
	}

	protected int getPort(ServerOptions opts) {
		return opts.getWebServerPort();
	}

	protected String getBindAddress(ServerOptions opts) {
		return opts.getWebServerAddress();
	}

	public String getServerType() {
		return "WebServer";
	}

	/**
	 * Loads a resource from the configured priority root or from JAR resources.
	 * <br><br>
	 * Example: Load file 'welcome.html' from class path: 'www/secsignid/welcome.html'
	 * @param fileName name of the requested resource
	 * @param orgId	id of the org in case that a custom look should be resolved
	 * @param throwException if true there will be an exception thrown when the resource is not found, if false null will be returned
	 * @return the resource or null if no resource is resolved
	 * @throws IOException if the resource is not found
	 */
	public static HttpResponse loadResource(String fileName, Long orgId, boolean throwException) throws IOException {
		return resolveResource(fileName, orgId, throwException, true);
	}

	/**
	 * Resolves a resource and loads it's content. The custom layout of the org is
	 * tried first, then the priority root on disk and at last the server JAR.
	 * @param fileName	name of the requested resource
	 * @param orgId		id of the org in case that a custom look should be resolved
	 * @param throwException if true there will be an exception thrown when the resource is not found, if false null will be returned
	 * @param systemFile if true the name is resolved below the static resource folder of the server JAR
	 * @return the resource or null if no resource is resolved
	 * @throws IOException in case that the resource is not found (and throwException is true) or an error occurred during loading
	 */
	private static HttpResponse resolveResource(@NotNull String fileName, Long orgId, boolean throwException, boolean systemFile) throws IOException {
		// Lookup order is the org's custom theme, then the priority root on disk, then the JAR.
		// The first non-null result wins.
		Objects.requireNonNull(fileName, "Requested HTTP file name is null");

		// With the leading slash removed, "/welcome.html" becomes "www/secsignid/welcome.html" in
		// the JAR.
		String fileRef = StringUtils.stripPrefix(fileName, "/");

		// try to load file from orgs custom layout theme
		HttpResponse customLayoutResponse = WebServer.loadCustomLayoutResource(fileRef, orgId);
		if (customLayoutResponse != null) {
			return customLayoutResponse;
		}

		// try to load file from priority root path
		HttpResponse fileResource = WebServer.loadFileResource(fileRef);
		if (fileResource != null) {
			return fileResource;
		}

		// Fallback, try to load file from JAR
		String systemFileName = systemFile ? "www/secsignid/" + fileRef : fileRef;
		Logger.logVerbose("Load file '" + systemFileName + "' from 'Server JAR'.");
		HttpResponse jarResource = AppContext.getInstance().getJarResources().loadResource(systemFileName);
		// Only the JAR step can raise "not found". Missing files in the earlier steps return null
		// and fall through to the next source.
		if (jarResource == null && throwException) {
			throw new IOException("Requested file '" + fileRef + "' does not exist in the server's JAR.");
		}
		return jarResource;
	}



	/**
	 * This follows the same order as resolveResource, but always checks the JAR under
	 * "www/secsignid/", as loadResource does.
	 */
	public static boolean resourceExists(@NotNull String fileName, Long orgId) {
		Objects.requireNonNull(fileName, "Requested HTTP file name is null");

		AppContext context = AppContext.getInstance();
		String fileRef = StringUtils.stripPrefix(fileName, "/");

		if (context.getOrgTheme(orgId).hasCustomTheme() && context.getOrgTheme(orgId).getCustomTheme().hasFile(fileRef)) {
			return true;
		}

		if (WebServer.isPriorityRootEnabled()) {
			if (WebServer.priorityFileExists(fileRef)) {
				return true;
			}
		}

		String systemFile = "www/secsignid/" + fileRef;
		Logger.logVerbose("Check if file '" + systemFile + "' exists in 'Server JAR'.");
		return AppContext.getInstance().getJarResources().exists(systemFile);
	}



	/**
	 * Loads multiple resources and returns them in the same order as given as param <code>fileNames</code>.
	 * Resources that are not found are skipped.
	 * @param orgId			id of the org in case that a custom look should be resolved
	 * @param systemFile		whether the names are resolved below the static resource folder of the server JAR
	 * @param fileNames			names of the files to load, the result keeps the order of these names
	 * @return	the list of resources, might be empty but will not be null
	 * @throws IOException		in case that an error occurred during loading
	 */
	public static List<HttpResponse> loadResources(Long orgId, boolean systemFile, String... fileNames) throws IOException {
		// Names that resolve to nothing are dropped, so positions in the result do not line up
		// with positions in fileNames. No names give an empty list. A null name throws
		// NullPointerException.
		List<HttpResponse> responses = new ArrayList<>(fileNames.length);
		for (String fileName : fileNames) {
			HttpResponse response = WebServer.resolveResource(fileName, orgId, false, systemFile);
			if (response != null) {
				responses.add(response);
			}
		}

		return responses;
	}

	/**
	 * Tries to load a resource from the org dir that the org provided
	 * @param fileName the file that will be loaded
	 * @param orgId	the ID of the org
	 * @return the resource or null if the file could not be found or the org provided no archive
	 */
	private static HttpResponse loadCustomLayoutResource(String fileName, Long orgId) {
		AppContext context = AppContext.getInstance();

		if (orgId != null) {
			var tl = context.getOrgTheme(orgId);
			if (tl.hasCustomTheme()) {
				Logger.logVerbose("Load file '" + fileName + "' from 'Custom Layout ZIP'.");
				// This may return null. resolveResource then falls back to the priority root and
				// the JAR.
				return tl.getCustomTheme().getFile(fileName);
			}
		}

		return null;
	}

	/**
	 * Returns true or throws; it never returns false. normalize() removes ".." by name only and
	 * does not follow symbolic links. Path.startsWith compares whole name elements, so "/srv/app2"
	 * is not inside "/srv/app".
	 */
	public static boolean isPathWithinRoot(String filePath) throws StatusException {
		Path fileNormalizedPath = Paths.get(new File(filePath).getAbsoluteFile().toURI()).normalize();
		Path userDirNormalizedPath = Paths.get(new File(System.getProperty("user.dir")).getAbsoluteFile().toURI()).normalize();

		if (!fileNormalizedPath.startsWith(userDirNormalizedPath)) {
			Logger.logError("Requested file '" + fileNormalizedPath + "' is not a child of server root path.");
			throw new StatusException("Requested file '" + filePath + "' cannot be loaded due to violated permissions");
		}

		return true;
	}



	/**
	 * Provide a file from the file system.<br>
	 * If file resources are disabled or the requested file does not exists null will be returned.
	 * @param fileName the path of the requested file excluding the priority path
	 * @return a response that contains the bytes of the file, or null
	 * @throws IOException if the file cannot be read
	 */
	protected static HttpResponse loadFileResource(String fileName) throws IOException {
		Path filePath = WebServer.findPriorityFile(fileName);
		if (filePath != null) {
			File file = filePath.toFile();
			// This excludes directories that findPriorityFile accepted because they exist.
			if (file.exists() && file.isFile()) {
				return new HttpResponse(FileUtil.readBytes(file), file.lastModified(), null, fileName, null, null);
			}
		}

		return null;
	}

	protected static boolean isPriorityRootEnabled() {
		ServerOptions options = AppContext.getInstance().getOptions();
		// The flag and a non-null root are both required.
		return (options.isPriorityServerRootEnabled() && options.getPriorityServerRoot() != null);
	}

	private static ResolvedPath resolvePriorityPath(String fileName) {
		ServerOptions options = AppContext.getInstance().getOptions();
		String path = options.getPriorityServerRoot();
		// The root and the name are joined as plain strings, so the configured root needs a
		// trailing separator. Root "/srv/www/" with "a.html" gives "/srv/www/a.html". Root
		// "/srv/www" gives "/srv/wwwa.html", which lies outside the root and is rejected.
		return ResolvedPath.create(new File(path + fileName), Paths.get(new File(path).getAbsoluteFile().toURI()).normalize());
	}

	protected static boolean priorityFileExists(String fileName) {
		ResolvedPath path = WebServer.resolvePriorityPath(fileName);

		// Both paths are normalized, so "../x" resolves above the root and fails this element-wise
		// prefix test. Such a name counts as not existing.
		if (!path.getAbsolutePath().startsWith(path.getRootPath())) {
			return false;
		}

		return path.getFile().exists();
	}

	protected static Path findPriorityFile(String fileName) {
		if (!WebServer.isPriorityRootEnabled()) {
			return null;
		}

		ResolvedPath resolvedPath = WebServer.resolvePriorityPath(fileName);
		// This is the same containment test as in priorityFileExists. Here the rejection is also
		// logged.
		if (!resolvedPath.getAbsolutePath().startsWith(resolvedPath.getRootPath())) {
			Logger.logError("Requested file '" + resolvedPath.getAbsolutePath() + "' is not a child of server root path '" + resolvedPath.getRootPath() + "'.");
			return null;
		}

		if (resolvedPath.getFile().exists()) {
			return resolvedPath.getAbsolutePath();
		}

		// A missing file only warns. loadFileResource then returns null, and the lookup continues
		// in the JAR.
		Logger.logWarning("Requested file '" + fileName + "' does not exist in server priority root: '" + resolvedPath.getAbsolutePath() + "'.");
		return null;
	}



	/**
	 * Connection monitor is a thread to monitor all established connections
	 * to clients. It closes and removes connections that are finished or
	 * expired.
	 */
	class ConnectionMonitor extends Thread {
		/**
		 * Checks all connections each time the monitor wait period has passed,
		 * until the thread is interrupted.
		 */
		@Override
		public void run() {
			// Interruption is the only way out. A check due after the interrupt is skipped.
			boolean running = true;
			while (running) {
				try {
					sleep(WebServer.this.monitorWaitMillis);
				}
				catch (InterruptedException e) {
					Logger.logVerbose("Webserver connection monitor thread has been interrupted.");
					running = false;
				}

				if (running) {
					checkConnections();
				}
			}
		}

		/**
		 * After a request has finished, a connection expires after 60 s idle. Before any request
		 * has started, it expires 10 s after creation. While a request runs, its start time is set
		 * and its end time is -1, so it never expires. Example: a request ends at t=0 and the
		 * monitor runs at t=63 s, so the connection is closed.
		 */
		private final boolean isExpired(ServerConnection connection) {
			final boolean isExpired;
			if (connection.getRequestEndTime() > 0) {
				// After the last request has finished, the connection stays open for 60 seconds.
				long timeout = 60 * 1000;
				isExpired = System.currentTimeMillis() - connection.getRequestEndTime() > timeout;
			}
			else if (connection.getRequestStartTime() < 1 && connection.getRequestEndTime() < 1) {
				// If the connection has not yet started the request processing, it will stay open for 10 seconds.
				long timeout = 10 * 1000;
				isExpired = System.currentTimeMillis() - connection.getCreationTime() > timeout;
			}
			else {
				isExpired = false;
			}

			return isExpired;
		}

		private final boolean isFinished(ServerConnection connection) {
			return connection.isClosed() || connection.isOutputClosed();
		}

		protected void checkConnections() {
			try {
				// Removal happens only here, while holding the set's lock.
				synchronized (connections) {
					Iterator<ServerConnection> iterator = connections.iterator();
					while (iterator.hasNext()) {
						ServerConnection currentConnection = iterator.next();

						if (currentConnection == null) {
							continue;
						}

						boolean remove = false;
						if (isFinished(currentConnection)) {
							Logger.logTrace("Remove closed connection " + currentConnection.getConnectionId());
							remove = true;
						}
						else if (isExpired(currentConnection)) {
							Logger.logTrace("Close and remove expired connection " + currentConnection.getConnectionId());
							remove = true;
						}

						if (remove) {
							// The connection is closed before it is dropped from the set.
							// closeConnection() does nothing if it was already closed.
							currentConnection.closeConnection();
							iterator.remove();
						}
					}
				}
			}
			catch (ConcurrentModificationException e) {
				Logger.logVerbose("Webserver connection monitor run interrupted by a concurrent modification of the connection set: " + e.getMessage());
			}
			catch (Exception e) {
				Logger.logException(e, "Webserver connection monitor exception");
			}
		}
	}

}
