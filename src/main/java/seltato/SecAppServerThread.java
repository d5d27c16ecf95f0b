/*
 * Serves one accepted client connection from start to end. run reads an optional TLS client
 * certificate and peeks at the first five bytes to choose between an HTTP/SOAP request and a
 * gzipped serialized request object. It then authenticates the caller by certificate or PIN
 * account, checks access rights and invokes the handler named by the request through reflection.
 * The steps share per-thread state: the request, its name, the userId, the sessionId, the soap
 * flag and a map of pooled database connections keyed by pool name; handlers receive this thread
 * to use the same state. Replies go back over the same socket in the format the request came in,
 * and run's finally block releases the borrowed connections when a database is used and closes the
 * socket.
 */
package seltato;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AlertAdmin;
import welroren.bo.Org;
import welroren.log.bo.LogMessageAlert;
import welroren.pintan.bo.Pin;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Diese Klasse implementiert Threads, die für
 * ankommende Verbindungsanfragen erzeugt und gestartet werden.
 */
public class SecAppServerThread extends Thread {

    /**
     * Factory for an instance with no socket and no service name; creationTime is still set, but
     * anything that reads from or writes to the socket, including run, needs the public
     * constructor instead.
     */
    public static @NotNull SecAppServerThread create() {
        return new SecAppServerThread();
    }

    /**
     * Null only for instances from create(); the per-request methods talk to the client through
     * it, directly or via the cached streams.
     */
    protected final Socket socket;
    /**
     * Holds the socket stream wrapped in a BufferedInputStream, which supports the mark/reset that
     * readRequest uses to peek at the first bytes; it must stay the same instance for the whole
     * connection or peeked bytes would be lost.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Null until a certificate login, a successful PIN authentication or setUserId fills it;
     * dispatchRequest picks its whole branch on whether it is null, and audit entries take their
     * user and org from it.
     */
    private UserId userId;
    /**
     * Built from the TLS peer's leaf certificate by storeCertificate; when it is non-null, run
     * performs certificate authentication before dispatching.
     */
    private UserCertificate userCertificate;
    /**
     * Starts at 0 and is replaced by the data process id in invokeRequest; audit entries and the
     * alert lookup in sendResponseWithAlerts use whatever value it has at that moment.
     */
    private Long sessionId = 0L;
    /**
     * Empty until readRequest names the request; set to null for an empty alive-check connection,
     * which makes dispatchRequest do nothing.
     */
    private String requestName = "";
    private SecPKIRequest request;
    /**
     * Holds one pooled connection per pool name, borrowed on first use by getNamedDbConnection and
     * handed back by closeConnections, so the map is empty after each release.
     */
    private HashMap<String, Connection> connections = new HashMap<>();
    /**
     * Chooses the reply format in writeResponse: SOAP when true, gzipped serialized objects when
     * false, so replies match the format the request arrived in.
     */
    private boolean soap;
    private final String serviceName;
    private final long creationTime;

    /**
     * Creates a new SecAppServerThread without a socket.
     */
    private SecAppServerThread() {
        this.socket = null;
        this.serviceName = null;
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Create a new instance of the SecPKI application server thread to handle
     * incoming SecPKI requests
     *
     * @param socket This socket has been created by ServerSocket.accept().
     *               It must not be null.
     * @param serviceName The service name handed to the SOAP decoder. May be null.
     */
    public SecAppServerThread(@NotNull Socket socket, String serviceName) {
        this.socket = Objects.requireNonNull(
                socket,
                "Cannot create SecAppServer thread instance. Session socket is null.");
        // Only passed on to SoapCodec.readRequest when a SOAP request is decoded.
        this.serviceName = serviceName;
        this.creationTime = System.currentTimeMillis();

        try {
            // The buffered stream is created here so it exists before run; on failure the error is
            // only logged, inputStream stays null and getInputStream tries again when readRequest
            // calls it.
            inputStream = getInputStream();
        }
        catch (IOException e) {
            Logger.logError("test inputstream: " + e);
        }
    }

    /**
     * Verarbeitet die Anfrage dieser Verbindung und schließt danach
     * die Datenbankverbindungen und den Socket.
     */
    @Override
    public void run() {
        try {
            // Start time for the duration logged once the request has been dispatched; requests
            // that stop earlier log no duration.
            final long start = System.currentTimeMillis();
            // Done before reading the request so userCertificate is already known when
            // authentication starts; a plain socket or a failed handshake leaves it null.
            readPeerCertificate(socket);
            boolean finished = false;
            try {
                // Both catches answer the client and rethrow: a ResponseException carries a ready
                // response, any other exception becomes an error message, and the rethrow lands in
                // the outer handlers, which log it before finally closes the socket.
                finished = readRequest();

            } catch (ResponseException e) {
                sendObjects(e.getResponse());
                throw e;
            }
            catch (Exception e) {
                Logger.withThrowable(e);
                sendErrorMessage(e.toString());
                throw e;
            }

            // Checked after readRequest because the error reply is built from the request object;
            // addresses not allowed during maintenance get an error and a StatusException that
            // ends processing.
            if (!getContext().isAllowedDuringMaintenance(socket.getInetAddress())) {
                String msg = "The SecPKI server is not allowed to process requests from your address during maintenance mode.";
                sendErrorMessage(msg);
                throw new StatusException(msg);
            }

            // True only when the SOAP decoder already answered; finally still releases connections
            // and closes the socket.
            if (finished) return;    // nothing more to process
            Connection dbConnection = null;

            // In without-database mode dbConnection stays null and is passed on as null; otherwise
            // autocommit is switched off so the commits in PIN authentication and
            // sendResponseWithAlerts decide when writes persist.
            if (usesDatabase()) {
                dbConnection = getDbConnection();
                dbConnection.setAutoCommit(false);
            }

            boolean isLoginCert = ("welroren.secappserver.login".equals(requestName));
            boolean loginCertError = false;

            // Only TLS clients with a certificate get here; a true result means an org list was
            // already sent, and a StatusException sends an error, so both set loginCertError and
            // skip dispatching.
            if (userCertificate != null) {
                try {
                    loginCertError = authenticateCertificate(getRequest().getOrgShortName(), isLoginCert, dbConnection);
                } catch (StatusException se) {
                    loginCertError = true;
                    String msg = "Error with login certificate: " + se.getMessage();
                    sendErrorMessage(msg);
                    Logger.withThrowable(se, msg);
                }
            }

            if (!loginCertError) {
                dispatchRequest(dbConnection);
            }

            // Reached only when nothing above threw; requests answered by the SOAP decoder
            // returned earlier and do not reach this call.
            AppContext.requestFinished();

            final long end = System.currentTimeMillis();
            final long duration = end - start;
            Logger.logInfo("SecReq '" + requestName + "' in " + duration + " milliseconds processed.");
        } catch (SQLException sqe) {
            // Catch order matters: SQLException is caught before the general Exception to get its
            // own message, ThreadDeath is rethrown so a stopped thread really ends, and remaining
            // Errors are logged rather than propagated.
            Logger.withThrowable(sqe, "Cannot get database connection");
        } catch (Exception e) {
            Logger.withThrowable(e, "SecAppServer error");
        } catch (ThreadDeath e) {
            throw e;
        } catch (Throwable e) {
            Logger.withThrowable(e, "SecAppServer system error");

        } finally {
            // Connections are released before the socket is closed; with no database nothing was
            // borrowed, so the release is skipped.
            if (usesDatabase())
                closeConnections();
            if (null != socket) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Logger.logWarning("Socket could not be closed: " + e);
                    Logger.withThrowable(e);
                }
            }
        }
    }

    /**
     * Gibt an, ob der Eingabestream für den Client geschlossen ist.
     */
    public boolean isInputClosed() {
        // True once the socket is closed or its input half has been shut down.
        return socket.isClosed() || socket.isInputShutdown();
    }

    /**
     * Gibt an, ob der Ausgabestream für den Client geschlossen ist.
     */
    public boolean isOutputClosed() {
        return socket.isClosed() || socket.isOutputShutdown();
    }

    /**
     * Liefert den gepufferten Eingabestream des Sockets.
     */
    protected InputStream getInputStream() throws IOException {
        // Lazy wrapping keeps one buffered instance for the connection; a second
        // BufferedInputStream over the same socket would not see bytes already buffered by the
        // first.
        if (null == inputStream)
            inputStream = new BufferedInputStream(socket.getInputStream());

        return inputStream;
    }

    /**
     * Liefert den Ausgabestream des Sockets.
     */
    protected OutputStream getOutputStream() throws IOException {
        // Caches the raw socket stream, without buffering, so writes go straight to the socket.
        if (null == outputStream)
            outputStream = socket.getOutputStream();

        return outputStream;
    }

    /**
     * Liefert die lokale Adresse des Sockets
     */
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    /**
     * Liefert die Ip des Clients
     */
    public InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

    /**
     * Set the request object which should be processed by this connection.
     * @param request the request to be used by this connection.
     * @param soapRequest if true then the request will sent back a SOAP response (rather than serialized
     *                    Java objects).
     */
    public void setRequest(SecPKIRequest request, boolean soapRequest) {
        // request must not be null because its name is read at once; readRequest overwrites
        // request, requestName and soap if it runs afterwards.
        this.request = request;
        this.requestName = this.request.getRequestName();
        this.soap = soapRequest;
    }

    /**
     * Liest aus dem Socket den Header und klassifiziert den Request.
     *
     * @return true if nothing else has to be done: the SOAP decoder delivered no request
     * because it has already answered the peer.
     */
    protected boolean readRequest() throws StatusException, IOException, ResponseException {
        try {
            // read header (deserialized java objects or SOAP)
            InputStream in = getInputStream();

            // Cleared first so a failure below does not leave an older request in place.
            request = null;

            // mark(5) lets the stream be rewound after peeking five bytes, so the decoder chosen
            // below still reads the request from its first byte.
            in.mark(5); // check first 5 bytes == "POST "?
            final byte[] bsHeader = new byte[5];
            // Loops because read may return fewer bytes than asked: if the first read yields 3
            // bytes, len becomes 2 and made 3, and the next read fills the buffer from index 3;
            // end of stream before five bytes raises a StatusException naming how many arrived.
            for (int made = 0, len = bsHeader.length;
                 0 < len; ) {
                int bytes = in.read(bsHeader, made, len);

                if (bytes < 0)
                    throw new StatusException(
                            "Request prematurely ended after " + made + " bytes."
                    );

                len -= bytes;
                made += bytes;
            }

            in.reset();

            final String header = new String(bsHeader, StandardCharsets.UTF_8);
            // HTTP method prefixes select SOAP: "POST " fills all five bytes, "GET " matches on
            // four and ignores the fifth; any other start is taken as serialized Java objects.
            soap = header.startsWith("POST ") || header.startsWith("GET ");

            Logger.logTrace(
                    "dataformat = " + (soap ? "SOAP" : "serialized java objects")
            );

            // For SOAP only a target debug file name for the request copy is prepared here,
            // stamped to the millisecond; a missing debug directory is logged, debugFile stays
            // null and the request goes on.
            if (soap) {
                ServerOptions secPkiOptions = getContext().getOptions();
                File debugFile = null;
                if (null != AppContext.getInstance()) {
                    if (secPkiOptions.isSoapCopyToDebugDir()) {
                        String debugDir = secPkiOptions.getDebugDir();
                        try {
                            if (null == debugDir)
                                throw new StatusException("No debug dir given in configuration file");
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
                            debugFile = new File(new File(debugDir), "SOAP-" + dateFormat.format(new Date()) + "-Request.xml");
                        } catch (Exception e) {
                            Logger.logError("Could not write the SOAP response to the debug directory" + (null == debugDir ? ": " : " '" + debugDir + "': ") + e.getMessage());
                            // there is a problem with the debug directory, but at least we can work normally
                        }
                    }
                }

                // The decoder gets the socket's output stream so it can answer the peer itself; a
                // null result means it did so, and run returns without dispatching.
                request = SoapCodec.readRequest(in, socket.getOutputStream(), serviceName, debugFile);
                if (null == request)
                    return true;    // already answered by the SOAP decoder, no more processing needed
            } else {
                // Serialized objects are accepted only from senders the context allows; for others
                // a StatusException goes back to run, which answers with an error.
                InetAddress sender = getRemoteAddress();
                if (!getContext().isSerializedObjectsAllowed(sender))
                    throw new StatusException(
                            "The client " + sender + " is not allowed to send us serialized Java objects."
                    );

                request = (SecPKIRequest) SoapRequestUtils.gunzipDeserializeStream(in);
            }

            // The previous request name, if any, is logged as ended before the new one is taken;
            // on a fresh thread requestName is still empty, so nothing is logged.
            if (null != this.requestName && !this.requestName.isEmpty())
                Logger.logVerbose("SecReq end: " + this.requestName);
            this.requestName = request.getRequestName();
            String reqInfo = this.requestName;
            // The customer request id is appended only to the log line, not to requestName.
            if (null != request.getCustomerRequestId())
                reqInfo += " with Customer Request Id: " + request.getCustomerRequestId();
            Logger.logVerbose("SecReq start: " + reqInfo);

        } catch (IOException e) {
            // An IOException mentioning "end of stream" is treated as a connection that sent no
            // request: requestName becomes null so dispatchRequest skips it, and false is
            // returned. Other IOExceptions propagate to run.
            if (e.getMessage().contains("end of stream")) {
                Logger.logDebug("incoming NULL-request (alive-check?)");
                this.requestName = null;
            } else {
                throw e;
            }
        }

        return false;
    }

    /**
     * Dispatches the current request to its handler.
     */
    public void dispatchRequest(Connection dbConnection) throws StatusException {
        // Null after an alive-check connection, in which case nothing is sent back.
        if (requestName != null) {
            // No certificate login set a user, so a few request names are handled without
            // authentication and every other name goes through PIN authentication.
            if (userId == null) {
                boolean test = false;

                switch (this.requestName) {
                    case "welroren.secappserver.pki.PKIUserSecAppServer.getSecPKIServerStatus":
                        runServerStatus();
                        break;
                    // The two database setup requests set test so the database's readiness is
                    // checked again once they finish.
                    case "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbUser":
                        runCreateDbUser();
                        test = true;
                        break;
                    case "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbTables":
                        runCreateDbTables();
                        test = true;
                        break;
                    // A login without a certificate-derived user reaches handleLogin with userId
                    // null, which answers with an error.
                    case "welroren.secappserver.login":
                        handleLogin(dbConnection);
                        break;
                    default:
                        // Results 0 (PIN accepted, or the explicit PIN authentication request
                        // already answered) and 2 (no PIN account in the request) go on to the
                        // rights check, the latter with userId still null; any other value, such
                        // as 9 after a failed authentication, ends here.
                        int pinAuthenticationStatus = authenticatePin(dbConnection);
                        switch (pinAuthenticationStatus) {
                            case 0:
                            case 2:
                                String requestName = this.requestName;
                                ProcessSnapshot processSnapshot = null;

                                try {
                                    // A failed rights lookup sends an error, and break leaves the
                                    // inner switch without invoking anything.
                                    processSnapshot = checkAccessRights(requestName, soap, dbConnection);
                                } catch (StatusException e) {
                                    sendStatusError(
                                            104,
                                            "Cannot check your access rights to process " + requestName + ", because of a data base error.",
                                            false, null);
                                    break;
                                }
                                // A granted snapshot starts the handler with the snapshot's id as
                                // session process id; otherwise the error status depends on
                                // whether the snapshot is active, 104 if so and 15 if not.
                                if (processSnapshot.isNotifyingAndActive()) {
                                    invokeRequest(requestName, processSnapshot.getId());
                                } else {
                                    sendStatusError(
                                            processSnapshot.isActive() ? 104 : 15,
                                            "No access rights for " + requestName,
                                            false, null);
                                }
                                break;
                            default:
                                break;
                        }
                }

                if (test) {
                    Logger.logInfo("Checking again whether the data base is ready to start all services of SecPKI.");
                    getContext().checkDatabaseReady();
                }
            } else {
                // Certificate login already set userId, so PIN fields are ignored, and
                // checkLoginRights may still block the user with an error response.
                Logger.logVerbose("Any authentication user name and PIN possibly contained in the request will be ignored as the request has been authenticated by a TLS client certificate already.");
                boolean isLogin = (requestName.equals("welroren.secappserver.login"));
                if (!checkLoginRights(isLogin, dbConnection))
                    return;

                if (isLogin) {
                    handleLogin(dbConnection);
                } else {
                    String requestName = this.requestName;
                    ProcessSnapshot processSnapshot = null;

                    try {
                        // Unlike the PIN branch, a failed lookup here leaves processSnapshot null
                        // after sending the error, and the null check below ends processing.
                        processSnapshot = checkAccessRights(requestName, soap, dbConnection);
                    } catch (StatusException e) {
                        sendStatusError(
                                104,
                                "Cannot check your access rights to process " + requestName + ", because of a data base error.",
                                false, null);
                    }

                    if (null != processSnapshot) {
                        if (processSnapshot.isNotifyingAndActive()) {
                            invokeRequest(requestName, processSnapshot.getId());
                        } else {
                            sendStatusError(
                                    processSnapshot.isActive() ? 104 : 15,
                                    "No access rights for " + requestName,
                                    false, null);
                        }
                    }
                }

            }
        }
    }


    /**
     * Authentication with Pin Account information
     */
    private final int authenticatePin(Connection dbConnection) {
        // Return codes: 2 when there is nothing to authenticate, 9 once an attempt started without
        // success, 0 after the PIN was accepted; dispatchRequest goes on only for 0 and 2.
        int retval = 2;
        SecPKIRequest request = getCurrentRequest();
        try {
            if (null == request)
                return retval;

            String pinAccount = request.getAccount();
            if (null == pinAccount) {
                return retval;
            }

            Logger.logVerbose("Authentication requested for PIN account ('" + pinAccount
                    + "', org '" + request.getOrgShortName() + "').");
            retval = 9;
            PinTanFlagsResponse response = null;
            PinAccountManager pinManager = new PinAccountManager(AppContext.getInstance(), this);
            boolean isAuthenticated = false;
            CachedUser cachedUser = null;

            // The explicit PIN authentication request bypasses the cache, so its result comes from
            // the database and a flags response exists to send back.
            if (!requestName.equals("welroren.secappserver.pintan.PINTANSecAppServer.pinAuthentication")) {
                cachedUser = AuthenticationCache.getAuthentication(pinAccount, request.getPIN(), request.getOrgShortName());
            }

            // The org id is resolved once, for the cache-hit audit entry and for the account
            // lookup further down.
            Long orgId = getContext().getOrgId(request.getOrgShortName(), dbConnection);
            if (null == cachedUser) {
                try {
                    // Commits right after authentication so whatever it wrote persists; on any
                    // exception the database helper rolls back, response stays null and the method
                    // returns 9 below without answering the client.
                    response = pinManager.authenticatePin(dbConnection, request.getAccount(), request.getPIN(), request.getOrgShortName());
                    dbConnection.commit();

                    isAuthenticated = response.getFlag();
                } catch (Exception e) {
                    try {
                        Logger.withThrowable(e);
                        Logger.logInfo("Rollback pinAuthentication due to: " + e.getMessage());
                        getContext().getDatabase()
                                .rollback(dbConnection, e);
                    } catch (SQLException se) {
                        Logger.withThrowable(se);
                        Logger.logInfo("Rollback pinAuthentication failed due to: " + se.getMessage());
                    }
                }
            } else {
                // On a cache hit no database authentication runs, but an audit entry for the
                // cached login is written and committed.
                String account = request.getAccount();
                Logger.logVerbose("UserID for PIN account (" + account + ", org "
                        + request.getOrgShortName() + ") taken from cache.");
                DatabaseLogMgr auditService = getAuditService();
                auditService.logWithDetails(dbConnection, 1610, "Login (Cache) PIN-Zugang '" + account + "'",
                        cachedUser.getId(), "userid", orgId);
                dbConnection.commit();
                isAuthenticated = true;
            }

            if ((null == response) && (null == cachedUser))
                return retval;
            else if (!isAuthenticated) {
                // A database answer with a false flag sends its own status code and message to the
                // client.
                sendStatusError(response.getStatusCode(), response.getStatusMsg(), false, null);
                return retval;
            }

            // now we know: The PIN was OK (it doesn't matter if taken from cache or fresh from db).

            retval = 0;
            // The PIN authentication request is answered here with the flags response, which
            // sendResponseWithAlerts audits, commits and sends.
            if (requestName.equals("welroren.secappserver.pintan.PINTANSecAppServer.pinAuthentication")) {
                sendResponseWithAlerts(response, dbConnection);
                return 0;
            }

            // A cached entry already carries the UserId, so no database lookup is needed.
            if (null != cachedUser) {
                this.userId = cachedUser.getUserId();
                return retval;
            }

            // Fresh logins load the PIN account and its UserId with groups, then cache it under
            // account, PIN and org short name so the next request with the same values skips the
            // database check.
            Pin pinAccountObject = pinManager.findPinAccount(dbConnection, orgId, pinAccount);

            if (null == pinAccountObject)
                throw new StatusException("PIN account disappeared");

            UserIdService2 service = new UserIdService2(AppContext.getInstance(), this);
            UserId userId = service.loadUserIdWithGroupLog(dbConnection, pinAccountObject.getUserIdId(), false);

            AuthenticationCache.putAuthentication(pinAccount, request.getPIN(),
                    request.getOrgShortName(), userId);

            retval = 0;
            this.userId = userId;
            return retval;
        } catch (Exception e) {
            Logger.withThrowable(e);
            return retval;
        }
    }



    /**
     * The three handlers receive the context, this thread and the socket, and answer the client
     * themselves.
     */
    private final void runServerStatus() {
        new ServerStatusRequestHandler(AppContext.getInstance(), this, socket)
                .process();
    }

    private final void runCreateDbUser() {
        new DatabaseSetupThread(AppContext.getInstance(), this, socket)
                .createDatabaseUser();
    }

    private final void runCreateDbTables() {
        new DatabaseSetupThread(AppContext.getInstance(), this, socket)
                .createDatabaseTables();
    }

    /**
     * Read the peer's certificate from the socket.
     * This method does not do anything, if the socket is a plain socket.
     * @param socket for which the peer's certificate shall be read.
     */
    protected void readPeerCertificate(Socket socket) {
        // Only TLS sockets carry a peer certificate; plain sockets leave userCertificate null.
        if (socket instanceof TlsSocket) {
            X509CertImpl[] chain = null;

            // A failed handshake is logged and leaves chain null, so nothing is stored and the
            // request goes on without certificate authentication.
            try {
                chain = ((TlsSocket) socket).getPeerCertificates();
            } catch (Exception e) {
                Logger.logWarning("Could not complete the TLS Handshake: " + e.getClass().getName() + ": " + e.getMessage());
            }
            try {
                // Index 0 is the peer's own certificate in the chain; any failure while storing,
                // including an empty chain, is only logged.
                if (null != chain)
                    storeCertificate(chain[0].getEncoded());
            } catch (Exception e) {
                Logger.logWarning("Could not process the certificate presented by the TLS client: " + e.getMessage());
            }
        }
    }

    /**
     * Stores the given certificate in a {@link UserCertificate} object.
     */
    public void storeCertificate(byte[] cert) throws StatusException {
        // Replaces any earlier certificate; type id 2 is the type findCertificate demands of a
        // match, and the hash computed last is what the database lookups search for.
        userCertificate = new UserCertificate();
        userCertificate.setCertificate(cert);
        userCertificate.setCertificateTypeId(2L);
        CertificateHashUtil.setHash(userCertificate);
    }

    /**
     * get UserCertificate object.
     *
     * @return UserCertificate object
     */
    public UserCertificate getUserCertificate() {
        return this.userCertificate;
    }

    /**
     * Process client certificate.
     *
     * @param isLogin true, if a login request was made.
     * @return true, when a list of organisations has been sent to the client.
     * @throws StatusException causes stop of request processing
     */
    public boolean authenticateCertificate(String orgShortName, boolean isLogin, final Connection connection) throws StatusException {
        // Without a connection the certificate cannot be looked up; run catches this
        // StatusException, sends an error and skips dispatching.
        if (null == connection)
            throw new StatusException("Cannot process certificate without data base connection");

        final AppContext appContext = AppContext.getInstance();

        //
        // identify certificate or
        // log trial to use an unknown certificate
        //
        try {
            UserCertificate userCert = null;
            // A login without an org short name lists every organisation this certificate is
            // registered in instead of logging in.
            if (isLogin && orgShortName == null) {
                Logger.logVerbose("LOGIN: No org was provided. Presenting a list of orgs to the user.");
                UserCertificateManager userCertificateMgr = new UserCertificateManager(appContext, this);
                List<UserCertificate> userCerts = null;
                try {
                    userCerts = userCertificateMgr
                            .getUserCertificatesByCertHash(userCertificate.getHashCertificate(), null,
                                    connection);
                } catch (StatusException e) {
                    // Status 2 from the manager is treated as no match and leaves userCerts null;
                    // other statuses propagate.
                    if (e.getStatus() != 2)
                        throw e;
                }
                if (userCerts != null && !userCerts.isEmpty()) {
                    List<Org> orgs = new ArrayList<>();
                    UserIdService2 userIdSrv = new UserIdService2(appContext, this);
                    OrgDao orgDao = new OrgDao(appContext, this);
                    for (UserCertificate c : userCerts) {
                        // Entries without a linked UserId are skipped, and each linked one is
                        // looked up by id with type id 1.
                        if (null == c || null == c.getUserIdId())
                            continue;

                        UserId lookupUid = new UserId();
                        lookupUid.setId(c.getUserIdId());
                        lookupUid.setUserIdTypeId(1L);

                        List<UserId> userIds = userIdSrv.findByExample(lookupUid, connection);
                        if (userIds.isEmpty())
                            continue;

                        // More than one UserId for one id, or an org id that does not resolve to
                        // exactly one org, aborts with a StatusException.
                        if (userIds.size() != 1) {
                            throw new StatusException("Found " + userIds.size() + " UserIDs with the same UserIdId " + c.getUserIdId());
                        }
                        UserId uid = userIds.get(0);
                        if (uid.getOrgId() != null) {
                            Org lookupOrg = new Org();
                            lookupOrg.setOrgId(uid.getOrgId());
                            List<Org> queryResult = orgDao.findByExample(lookupOrg, connection);
                            if (queryResult.size() != 1)
                                throw new StatusException("Org with OrgID " + uid.getOrgId() + " not found, although it was referenced by userID " + uid.getId());

                            orgs.add(queryResult.get(0));
                        }
                    }
                    // The count covers all certificates found, including entries skipped above, so
                    // it can be larger than the number of orgs in the list.
                    int userCertCount = userCerts.size();
                    String msg = "Found " + userCertCount + " account" + (userCertCount > 1 ? "s" : "") + " for this certificate. Presenting a list of organisations to the user.";
                    Logger.logVerbose("LOGIN: " + msg);

                    OrgListResponse response = new OrgListResponse();
                    response.setOrgs(orgs.toArray(new Org[0]));
                    response.setStatusCode(0);
                    response.setStatusMsg(msg);
                    // Answered and committed here; returning true makes run skip dispatching.
                    sendResponseWithAlerts(response, connection);
                    return true;
                }
            } else {
                userCert = findCertificate(userCertificate.getHashCertificate(), orgShortName, connection);
            }
            // Reached when no account matched: the certificate is logged as rejected and false is
            // returned with userId still null, so dispatchRequest then treats the request as not
            // authenticated by certificate.
            if (userCert == null) {
                // Unrecognized client authenticated by TLS. The client presented an unknown certificate.
                String msg = "User authenticated by TLS, but is not known to SecPKI.";
                Logger.logWarning(msg);
                appContext.logRejectedCertificate(userCertificate.getCertificate(), msg);
                return false;
            }
            // loginUser sets userId before the optional validity check below.
            loginUser(userCert, connection);

        } catch (SQLException e) {
            // Database errors reject the certificate and are rethrown as a StatusException that
            // keeps the cause.
            appContext.logRejectedCertificate(userCertificate.getCertificate(), "processCert: " + e);
            throw new StatusException(e.toString(), e);
        }

        // Optional validity check of the login certificate, without issuer check, with the
        // configured cache time limit and within the request's org; each failure is turned into a
        // StatusException.
        if (appContext.getOptions().isLoginCertValidityCheck()) {
            int cacheTimeLimitSeconds = appContext.getOptions().getLoginCertValidityCacheTimeLimit();
            StatusException se = null;
            try {
                X509CertImpl certImpl = new X509CertImpl(userCertificate.getCertificate());
                CertificateCheckRequest ccr = new CertificateCheckRequest(certImpl);
                ccr.setCheckIssuer(false);
                ccr.setCacheTimeLimit(cacheTimeLimitSeconds);

                Long orgId = appContext.getOrgId(orgShortName, connection);
                appContext
                        .getCertificateValidator(connection)
                        .validateCertificate(ccr, false, null, null, orgId, connection);
            } catch (StatusException e) {
                se = e;
            } catch (Exception e) {
                se = new StatusException(e.getMessage());
            }
            if (null != se) {
                String msg = "Validity check of login certificate failed: " + se.getMessage();
                Logger.logWarning(msg);

                // On failure, members of the SysAdmin group may still log in; if the membership
                // check itself fails, isSysAdmin stays false and the login is rejected with the
                // validator's status.
                UserIdService2 userIdSrv = new UserIdService2(appContext, this);
                boolean isSysAdmin = false;
                try {
                    isSysAdmin = userIdSrv.isSysAdmin(userId, connection);
                } catch (Exception e) {
                    Logger.logError("Could not check whether the userId with the invalid certificate is member of the SysAdmin SysAdmin group: " + e.getMessage());
                    Logger.withThrowable(e);
                }
                if (!isSysAdmin) {
                    appContext.logRejectedCertificate(userCertificate.getCertificate(), msg);
                    throw new StatusException(se.getStatus(), "Validity check of login certificate failed: " + se.getMessage());
                } else {
                    Logger.logWarning("Allowing login with invalid certificate, because the userID is member of the SysAdmin group.");
                }
            }
        }

        return false;
    }

    private final UserCertificate
    findCertificate(Long certHash, String orgShortName, Connection connection) throws StatusException {
        // The org short name is resolved to an id first, possibly none, and a match whose stored
        // type is not 2 is refused with a StatusException.
        UserCertificate uc = findCertificatesForUser(certHash, getContext()
                        .getOrgId(orgShortName, connection),
                connection);
        if (null != uc && uc.getCertificateTypeId().intValue() != 2) {
            throw new StatusException("wrong certificate type - please use the authentication key");
        }
        return uc;
    }

    private final UserCertificate findCertificatesForUser(Long certHash, Long orgId, Connection connection) throws StatusException {
        // Status 2 from the manager and an empty result both mean no match and return null; SQL
        // errors become StatusExceptions.
        UserCertificate[] ucs = null;
        try {
            UserCertificateManager usermgr = new UserCertificateManager(AppContext.getInstance(), this);
            ucs = usermgr.findUserCertificates(certHash, orgId, connection);
        } catch (SQLException se) {
            throw new StatusException("Unable to read userCertificate: " + se);
        } catch (StatusException e) {
            if (e.getStatus() == 2) {
                return null;
            } else {
                throw e;
            }
        }

        if (null == ucs || ucs.length < 1)
            return null;

        if (1 == ucs.length) {
            return ucs[0];
        }

        // Several matches are ambiguous: with two matches and no org id the message reads "Found 2
        // UserIDs for user within orgID <not specified>. You need to specify..." and carries
        // status 115.
        String msg = "Found " + ucs.length + " UserIDs for user within orgID " + ((orgId == null)
                ? "<not specified>. You need to specify the organization's short name in the request."
                : orgId + ".");
        throw new StatusException(115, msg);
    }

    /**
     * check rights of user.
     *
     * @return true when access is OK, false when an error response has been sent.
     * @throws StatusException something going wrong
     */
    private final boolean checkLoginRights(boolean isLoginRequest, final Connection dbConnection) throws StatusException {
        // Called only with userId set; a non-null response from checkLogin means the user may not
        // proceed, and its status is sent, audited and committed through sendResponseWithAlerts.
        UserIdService2 service = new UserIdService2(AppContext.getInstance(), this);
        PinTanFlagsResponse response;
        response = service.checkLogin(dbConnection, userId.getUserIdId(), isLoginRequest);

        if (null != response) {
            this.sendStatusError(response.getStatusCode(), response.getStatusMsg(), true, dbConnection);
            return false;
        }
        return true;
    }

    private final void loginUser(UserCertificate userCert, Connection connection) throws StatusException, SQLException {
        // Loads the UserId of the matched certificate and attaches the certificate used for login.
        Logger.logTrace("User ID: " + userCert.getUserIdId() + " authentification successful.");

        UserIdService2 service = new UserIdService2(AppContext.getInstance(), this);
        UserId loginUserId = service.loadUserId(userCert.getUserIdId(), connection);
        loginUserId.setLoginUserCert(userCert);

        UserCertificateManager usermgr = new UserCertificateManager(AppContext.getInstance(), this);
        // Certificates of type 1 for the same user are looked up: none is allowed and only logged,
        // exactly one is attached, more than one is an error.
        List<UserCertificate> certList = usermgr.getUserIdCertificatesByType(connection, userCert.getUserIdId(), Integer.valueOf(1));

        int numb = certList.size();
        if (numb < 1) {
            Logger.logVerbose("This userId (" + loginUserId.getUserIdId() + ") does not have a signature certificate.");
        } else if (1 == numb) {
            loginUserId.addUserCertificate(certList.get(0));
        } else {
            throw new StatusException("database not valid - found " + numb + " identity user certificates");
        }

        // Assigned last, so any exception above leaves the previous userId in place.
        this.userId = loginUserId;
    }

    /**
     * handles a login request. this fills the userId object with the required data.
     * if no userId found: error message.
     */
    private final void handleLogin(Connection connection) throws StatusException {
        // Without a user the login fails with status 2 and nothing is read from the database.
        if (null == userId) {
            this.sendStatusError(2, "UserID is null in login.", false, null);
            return;
        }

        try {
            // dispatchRequest calls this only for the login request name, whose request object is
            // cast to LoginRequest here.
            LoginRequest loginRequest = (LoginRequest) getCurrentRequest();
            OrgListResponse response = new OrgListResponse();
            // Extended info is a bit mask: bit value 1 loads the person with contacts unless
            // already loaded, bit value 8 loads the user groups; 9 asks for both, and the UserId
            // goes into the response only if one of them is set.
            Integer extInfo = loginRequest.getExtendedInfo();
            if (null != extInfo) {
                boolean getPerson = (extInfo & 1) > 0;
                if (getPerson && null != userId.getPersonId() && null == userId.getPerson()) {
                    Person person = new PersonDao2(AppContext.getInstance(), this)
                            .findPersonWithContacts(connection, userId.getPersonId(), true);
                    userId.setPerson(person);
                }

                boolean getUserGroups = (extInfo & 8) > 0;
                if (getUserGroups) {
                    List<UserGroup> userGroups = new UserGroupDao2(AppContext.getInstance(), this)
                            .findByUserId(userId.getId(), connection);
                    // An empty group list leaves the UserId's groups as they were.
                    if (!userGroups.isEmpty())
                        userId.setUserGroups(userGroups.toArray(new UserGroup[0]));
                }

                if (getPerson || getUserGroups) response.setUserId(userId);
            }

            // Success carries status 0 and no message; sendResponseWithAlerts commits before
            // sending.
            response.setStatusCode(0);
            response.setStatusMsg(null);    // no status message for OK
            sendResponseWithAlerts(response, connection);

        } catch (SQLException e) {
            Logger.withThrowable(e);
            this.sendErrorMessage("error reading additional login data" + e.getMessage());
        }

        // Releases the connections after the reply; run's finally calls closeConnections again and
        // finds an empty map.
        closeConnections();
    }

    /**
     * Invokes the request method given by its fully qualified name.
     *
     * @param className        the fully qualified name of the request method
     * @param sessionProcessId belongs to the requested action
     */
    private final void invokeRequest(String className, Long sessionProcessId) {

        // sessionId is set first so audit entries and alert lookups during the handler use this
        // process id; connections are released before and after the call, so any connection the
        // handler takes through getNamedDbConnection is borrowed fresh and none stays checked out.
        setSessionId(sessionProcessId);
        closeConnections();
        // The name is split at its last dot:
        // "welroren.secappserver.pki.PKIUserSecAppServer.getSecPKIServerStatus" gives class
        // welroren.secappserver.pki.PKIUserSecAppServer and method getSecPKIServerStatus.
        int i = className.lastIndexOf('.');
        String methodName = className.substring(i + 1);
        String classPath = className.substring(0, i);
        try {
            Class<?> c = Class.forName(classPath);
            // The class needs a public no-argument method of that name and a public constructor
            // taking the context, this thread and the socket; the new instance is cast to
            // SeltaToRequestHandler before the method is invoked on it.
            Method method = c.getMethod(methodName);
            SeltaToRequestHandler request = (SeltaToRequestHandler)
                    c.getConstructor(AppContext.class, SecAppServerThread.class, Socket.class)
                            .newInstance(AppContext.getInstance(), this, this.socket);
            method.invoke(request);
        } catch (ClassNotFoundException e) {
            String msg = "SecPKI does not know the request class '" + classPath + "': " + e.getMessage();
            Logger.logError(msg);
            sendErrorMessage(msg);
        } catch (SecurityException e) {
            String msg = ("Security exception when trying to start request '" + classPath + "." + methodName + "': " + e.getMessage());
            Logger.logError(msg);
            sendErrorMessage(msg);
        } catch (NoSuchMethodException e) {
            String msg = "There is no method '" + methodName + "' in request class '" + classPath + "': " + e.getMessage();
            Logger.logError(msg);
            sendErrorMessage(msg);
        } catch (InstantiationException e) {
            String msg = "Request class '" + classPath + "' could not be instantiated: " + e.getMessage();
            Logger.logError(msg);
            sendErrorMessage(msg);
        } catch (IllegalAccessException e) {
            String msg = "Illegal access to '" + methodName + "' in request class '" + classPath + "': " + e.getMessage();
            Logger.logError(msg);
            sendErrorMessage(msg);
        } catch (IllegalArgumentException e) {
            String msg = "Illegal argument for '" + methodName + "' in request class '" + classPath + "': " + e.getMessage();
            Logger.logError(msg);
            sendErrorMessage(msg);
        } catch (InvocationTargetException e) {
            String msg = "Error during the excecution of '" + methodName + "' in request class '" + classPath + "': ";
            Throwable cause = e.getCause();
            if (null != cause) {
                Logger.withThrowable(cause);
                msg += cause.getMessage();
            } else {
                msg += e.getMessage();
            }
            Logger.logError(msg);
            sendErrorMessage(msg);
        } finally {
            closeConnections();
        }
    }


    /**
     * checkAccessRights checks whether a request belonging to the data process className is allowed
     * for the current UserID.
     * The current UserID has to be identified. After the identification the current UserID has to
     * have the permission to start the data process referenced in the request message. The permission
     * for the UserID usually will be established as a member of a user group.
     * This security check can be disabled with an entry in the property file.
     * @param className name of the data process
     * @param isHttpReq true if the request was received as a HTTP-request
     * @return the permission information
     * @throws StatusException The access rights could not be checked.
     */
    private final ProcessSnapshot checkAccessRights(
            String className,
            boolean isHttpReq,
            Connection connection
    ) throws StatusException {
        String msg;
        ProcessSnapshot qs = null;
        // Permissions are cached per process name and user, a null user included; a cache hit
        // skips all the other checks.
        UserId connectionUserId = getUserId();
        Long userIdValue = (null == connectionUserId) ? null : connectionUserId.getId();

        Logger.logVerbose("Will check permissions of userID = " + userIdValue + ".");
        qs = ProcessCache.get(new PermissionCacheKey(className, connectionUserId, true));
        if (null != qs) {
            msg = "Allowed " + className + " for userID " + userIdValue
                    + " because the permission of " + qs.getCreatedAt()
                    + " was found in the cache.";
            Logger.logVerbose(msg);
            return qs;
        }

        // checkAndRecord can refuse the request outright, which yields the empty process.
        if (!ProcessCache.checkAndRecord(className, isHttpReq, true, getContext()))
            return ProcessCache.getEmptyProcess();

        // check, whether the user may start the request by group membership
        if (isDataProcessDenied(className)) {
            // Reached for names not listed as unauthenticated in the options: the service checks
            // this user's access for the client address, and its failures become a
            // StatusException.
            InetAddress clientAddress = socket.getInetAddress();
            UserIdService2 userIdService = new UserIdService2(AppContext.getInstance(), this);
            try {
                qs = userIdService.checkProcessAccess(connectionUserId, className, true, clientAddress, connection);
            } catch (Exception e) {
                msg = "Error when checking the access right. Denying access";
                Logger.logError(msg);
                throw new StatusException(e.getMessage(), e);
            }
            // Only granted permissions are cached; the two root admin names are let through
            // without a grant and without caching, and anything else is logged as having no access
            // rights.
            if (qs.isNotifyingAndActive()) {
                msg = "Permission for UserID " + userIdValue +
                            " to access data process " + className + " put into the cache.";
                Logger.logFine(msg);
                qs = ProcessCache.put(new PermissionCacheKey(className, connectionUserId, true), qs);
            } else if ("welroren.secappserver.pki.PKIUserSecAppServer.insertRootAdmin".equals(className)) {
                msg = "Allowed start of insertRootAdmin.";
                Logger.logInfo(msg);
                qs = new ProcessSnapshot(null, true, true);
            } else if ("welroren.user.bl.UserIdBL.RootAdminInsertAllowed".equals(className)) {
                msg = "Allowed start of RootAdminInsertAllowed.";
                Logger.logInfo(msg);
                qs = new ProcessSnapshot(null, true, true);
            } else {
                msg = "No access rights for " + className;
                Logger.logInfo(msg);
                qs = new ProcessSnapshot(null, false, true);
            }
        } else {
            // Allowed by the options list; this snapshot is not cached.
            msg = "Allowed " + className + " because of property file entry.";
            Logger.logVerbose(msg);
            qs = new ProcessSnapshot(null, true, true);
        }

        return qs;
    }

    @Deprecated
    private static boolean isDataProcessDenied(String className) {
        // "all", in any case and with surrounding blanks, disables the check for every name.
        String unauthenticatedRequests = getContext().getOptions().getUnauthenticatedRequests();
        if ("all".equalsIgnoreCase(unauthenticatedRequests.trim())) {
            Logger.logWarning("DataProcess " + className + " allowed without check! Access control disabled in property file!");
            return false;
        }
        // Entries are separated by any run of characters other than letters, digits, underscore,
        // dot and dollar: "a.B.m, c.D.n" yields "a.B.m" and "c.D.n"; an exact match means not
        // denied, and a leading separator only adds an empty entry that matches no name.
        for (String entry : unauthenticatedRequests.split("[^\\w.$]+")) {
            if (entry.equals(className))
                return false;
        }
        return true;
    }

    /**
     * send an error response back
     *
     * @param errorMsg Fehlermeldung
     */
    public void sendErrorMessage(String errorMsg) {
        // Uses status -1 and sends without audit logging or commit.
        sendStatusError(-1, errorMsg, false, null);
    }

    /**
     * @param response SecPKIResponse
     */
    public void logAndSendResponse(SecPKIResponse response) {
        try {
            // User and org for the audit entry come from userId and stay null before
            // authentication.
            Long recUserId = (null != userId) ? userId.getUserIdId() : null;
            Long recOrgId = (null != userId) ? userId.getOrgId() : null;

            // Audit failures are only logged so the response is still sent; connections are
            // released afterwards even if sending failed.
            if (usesDatabase()) {
                try {
                    Connection connection = getDbConnection();
                    DatabaseLogMgr auditService = getAuditService();
                    auditService.logWithCodes(connection, response.getStatusCode(),
                            recUserId, sessionId, recOrgId,
                            3102L, response.getStatusMsg());
                } catch (Exception se1) {
                    Logger.withThrowable(se1);
                }
            }

            sendObjects(response);
        } catch (Exception e) {
            Logger.logError("sendError: " + e);
        }

        closeConnections();
    }

    /**
     * Diese Methode sendet eine negative Antwortnachricht.
     *
     * @param errorCode      the error code which reports the reason for this rejected request
     * @param msg            eine Fehlermeldung
     * @param manageSessions if true then the response is logged and committed
     *                       via {@link #sendResponseWithAlerts(SecPKIResponse, Connection)}.
     * @param dbConnection   used only with manageSessions == true.
     */
    private final void sendStatusError(int errorCode, String msg, boolean manageSessions, final Connection dbConnection) {
        // The request object builds the error reply, so it must exist; otherwise a
        // NullPointerException carrying the original message is thrown.
        Objects.requireNonNull(
                request,
                "Cannot send an error status since the request object is null. The original error was: " + msg);
        // ArchiSafeRequest replies are built by the request itself with code 3 and go through
        // logAndSendResponse, ignoring errorCode and manageSessions.
        if (request instanceof ArchiSafeRequest) {
            logAndSendResponse(((ArchiSafeRequest)request).buildResponse(msg, 3));
        } else {
            try {
                // Other requests build their own error response from the code; send failures are
                // only logged.
                SecPKIResponse response = request.getErrorResponse(errorCode, msg);
                if (manageSessions)
                    sendResponseWithAlerts(response, dbConnection);
                else
                    sendObjects(response);
            } catch (Exception e) {
                Logger.logError("sendError: " + e);
            }
        }
    }

    /**
     * Liefert die Antwortnachricht zurück.
     *
     * @param response the response to be sent
     */
    public void sendResponseWithAlerts(SecPKIResponse response, Connection dbConnection) throws StatusException {
        try {
            AppContext appContext = getContext();
            // Without a database neither audit entries nor alerts are written.
            boolean alertDisabled = appContext.isWithoutDatabase();

            if (null != response) {
                String msg = (null == response.getStatusMsg()) ? "No message." : response.getStatusMsg();

                Long userIdId = (null != userId) ? userId.getUserIdId() : null;
                Long orgId = getSessionOrgId();

                // The short class name goes into the audit text: "x.y.ResLogin" becomes "Login",
                // while "x.y.OrgListResponse" stays "OrgListResponse"; a name without a package
                // dot is used unchanged.
                String className = response.getClass().getName();
                int i = className.lastIndexOf('.');
                if (0 < i) {
                    if (i < className.length() - 1) {
                        className = className.substring(i + 1);
                    }
                    if (className.startsWith("Res")) {
                        className = className.substring(3);
                    }
                }
                String logEntry = className + ": " + msg;

                // Successful and failed responses are audited under different codes, 3100 and
                // 3101, together with the session process id; audit failures are only logged.
                if (alertDisabled) {
                    // skip to next step
                } else if ((0 == response.getStatusCode())) {
                    try {
                        DatabaseLogMgr auditService = getAuditService();
                        auditService.logWithCodes(
                                dbConnection, response.getStatusCode(),
                                userIdId, sessionId, orgId,
                                3100L, logEntry);
                    } catch (Exception se1) {
                        Logger.withThrowable(se1);
                    }
                } else {
                    try {
                        DatabaseLogMgr auditService = getAuditService();
                        auditService.logWithCodes(dbConnection, response.getStatusCode(),
                                userIdId, sessionId, orgId,
                                3101L, logEntry);
                    } catch (Exception se1) {
                        Logger.withThrowable(se1);
                    }
                }

                /*
                 * Now send the alert messages
                 */
                if (!alertDisabled && (0 != response.getStatusCode())) {
                    // look up the alert messages configured for failed requests
                    Long alertAdminId = 3101L;
                    // For failed responses, alerts set up for this data process, alert code 3101
                    // and the org are looked up; for each, the first admin with status id 1 and
                    // the matching action code in the org gets the admin's text plus the status
                    // code by SMS number and email, falling back to the default email.
                    LogMessageAlertService srv = new LogMessageAlertService(AppContext.getInstance(), this);
                    LogMessageAlert lookupLogMessageAlert = new LogMessageAlert();
                    lookupLogMessageAlert.setDataProcessId(sessionId);
                    lookupLogMessageAlert.setAlertAdminId(alertAdminId);
                    lookupLogMessageAlert.setOrgId(orgId);
                    List<LogMessageAlert> logMsgs = srv.findByExample(lookupLogMessageAlert, dbConnection);

                    if (!logMsgs.isEmpty()) {
                        AlertAdminDao daInstance = new AlertAdminDao(AppContext.getInstance(), this);
                        for (LogMessageAlert alert : logMsgs) {
                            // look up the alert admin of the org and send the alert
                            AlertAdmin lookupAlertAdmin = new AlertAdmin();
                            lookupAlertAdmin.setActionCodeTypeId(alert.getActionCodeTypeId());
                            lookupAlertAdmin.setOrgId(orgId);
                            lookupAlertAdmin.setStatusId(1L);

                            List<AlertAdmin> alertAdminList = daInstance.findByExample(lookupAlertAdmin, dbConnection);
                            if (!alertAdminList.isEmpty()) {
                                AlertAdmin adminToBeSent = alertAdminList.get(0);
                                String text = adminToBeSent.getMessageText() + "\n" + response.getStatusCode();

                                AppContext ac = AppContext.getInstance();
                                GeneralSettings gs = ac
                                        .getSettingsService().getGeneralSettings();
                                String sender = null;
                                String email = adminToBeSent.getEmail();
                                if (null == email) email = gs.getDefaultEmail();

                                ac.getAlertSender().send(
                                        text, adminToBeSent.getSmsNumber(), email, sender,
                                        gs.getMailHost(),
                                        null, null,
                                        gs.getMailFrom(),
                                        ac.getMailUser(),
                                        ac.getMailPassword(),
                                        ac.getMailPort(), false);
                            }
                        }
                    }
                }
            }

            // The commit comes before sending so audit writes are stored before the client sees
            // the reply; any exception, including from sending, is wrapped in a StatusException.
            if (dbConnection == null)
                Logger.logWarning("There is no data base connection in this request. No commit can be done.");
            else
                dbConnection.commit();
            sendObjects(response);

        } catch (Exception e) {
            throw new StatusException("Kommunikationsfehler " + e, e);
        }
    }

    /**
     * Liefert die Antwortnachricht zurück.
     *
     * @param response the response to be sent
     */
    protected void sendObjects(SecPKIResponse response) throws StatusException {
        try {
            // Writes straight to the socket's output stream with special elements serialized;
            // errors are logged and turned into a StatusException.
            writeResponse(response, true, socket.getOutputStream());
        } catch (Exception e) {
            String text = "sendObjects: " + e;
            Logger.withThrowable(e, text);
            throw new StatusException(text);
        }
    }

    protected void writeResponse(SecPKIResponse response, boolean serializeSpecialElements, OutputStream out) throws StatusException {
        try {
            byte[] bs;
            // SOAP replies are encoded by SoapCodec and, if configured, copied to a timestamped
            // file in the debug directory, where a failure is only logged; other replies are
            // gzipped serialized objects.
            if (soap) {
                bs = SoapCodec.encodeResponse(response, serializeSpecialElements);

                AppContext appContext = getContext();
                if (null != appContext && appContext.getOptions().isSoapCopyToDebugDir()) {
                    String debugDir = appContext.getOptions().getDebugDir();
                    try {
                        if (null == debugDir)
                            throw new Exception("No debug dir given in configuration file");
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
                        File file = new File(new File(debugDir), "SOAP-" + dateFormat.format(new Date()) + "-Response.xml");
                        SecureFileUtil.writeFileTo(file, bs);
                    } catch (Exception e) {
                        Logger.logError("Could not write SOAP response to debug directory" + (null == debugDir ? ": " : " '" + debugDir + "': ") + e.getMessage());
                    }
                }
            } else {
                bs = SoapRequestUtils.gzipSerialize(response);
            }
            out.write(bs);

            // Flushed so the whole reply leaves before run closes the socket.
            out.flush();
        } catch (Exception se) {
            Logger.withThrowable(se);
            String text = "sendObjects: " + se;
            throw new StatusException(text);
        }
    }

    /**
     * Getter for property request.
     *
     * @return Value of property request.
     */
    private final SecPKIRequest getRequest() {
        return request;
    }

    public UserId getUserId() {
        return userId;
    }

    public Long getUserIdId() {
        return (userId != null) ? userId.getId() : null;
    }

    /**
     * Setter for property userId.
     *
     * @param userId New value of property userId.
     */
    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    /**
     * Null when there is no user yet or the user has no org; the null case is logged at verbose
     * level.
     */
    public Long getSessionOrgId() {
        Long orgId = null;
        if (null != userId)
            orgId = userId.getOrgId();
        if (null == orgId)
            Logger.logVerbose("getSessionOrgId() returns null.");
        return orgId;
    }

    public long getCreationTime() {
        // Both constructors set it, so zero would mean an object not built by them.
        if (creationTime == 0)
            throw new RuntimeException(
                    "The creation timestamp of the connection is 0 but should always be set in the constructor"
            );
        return creationTime;
    }

    /**
     * returns the current SecPKIRequest.
     */
    public SecPKIRequest getCurrentRequest() {
        return request;
    }

    /**
     * Getter for property requestName.
     *
     * @return Value of property requestName.
     */
    public String getRequestName() {
        return requestName;
    }

    /**
     * Liefert eine Verbindung zur Datenbank.
     */
    public Connection getDbConnection() throws SQLException {
        // The main database is the pool named "secpkidb".
        return getNamedDbConnection("secpkidb");
    }

    /**
     * Liefert eine Verbindung zur Datenbank.
     */
    public Connection getNamedDbConnection(String dbName) throws SQLException {
        // The first call per name borrows from that pool and keeps the connection; later calls on
        // this thread return the same Connection until closeConnections gives it back, so the
        // steps of one request share it.
        Connection db = connections.get(dbName);
        if (db == null) {
            db = getContext()
                    .getConnectionPool(dbName)
                    .getConnection();
            connections.put(dbName, db);
        }
        return db;
    }

    /**
     * Schließt alle angeforderten Datenbankverbindungen.
     */
    public void closeConnections() {
        // Each connection goes back to the pool it came from and its entry is removed through the
        // iterator, which avoids a ConcurrentModificationException; afterwards the map is empty,
        // so repeat calls do nothing.
        for (Iterator<String> it = connections.keySet().iterator(); it.hasNext(); ) {
            String dbName = it.next();
            Connection db = connections.get(dbName);
            getContext()
                    .getConnectionPool(dbName)
                    .releaseConnection(db);
            it.remove();
        }
    }

    /**
     * Setter for property sessionProcessId.
     *
     * @param newSessionId New value of property sessionProcessId.
     */
    private final void setSessionId(Long newSessionId) {
        sessionId = newSessionId;
    }

    /**
     * Liefert die SessionProcessId der aktuellen Anfrage.
     */
    public Long getSessionId() {
        return sessionId;
    }

    /**
     * Liefert den Datenbank-Logger.
     */
    public static DatabaseLogMgr getAuditService() {
        // Static, and reads the logger from the context singleton on each call.
        return getContext()
                .getDatabaseLogMgr();
    }


    /**
     * Liefert den ApplicationContext.
     */
    protected static AppContext getContext() {
        return AppContext.getInstance();
    }

    /**
     * Gibt an, ob unter Nutzung von Datenbanken gearbeitet wird.
     */
    protected boolean usesDatabase() {
        // True unless the context runs without a database; run, its finally block and
        // logAndSendResponse borrow or release connections only when this holds.
        return !getContext().isWithoutDatabase();
    }

    /**
     * Sendet ein Alert.
     */
    public static void logMessage(String alert, String actionTypeCode, boolean printStackTrace) {
        // Passes the alert text, action type code and stack-trace flag to the context unchanged.
        getContext().logMessage(alert, actionTypeCode, printStackTrace);
    }

}
