package seltato;

import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.bo.Country;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.dave.bo.CryptoAlg;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.PolicyType;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

/**
 * The base class for all REST request handlers.
 */
public abstract class RestRequestHandler extends SecSignIdWebServer implements ActionConstants {

    /**
     * The REST parameters of this request.
     */
    protected RestParams params;

    /**
     * The information parameters sent with this request.
     */
    private HashSet<String> infoParams;

    /**
     * The result of the request.
     *
     * @see #handleResult(Map, AbstractServerSession, AppContext, Connection)
     */
    protected Map<String, Object> resultMap;

    /**
     * Flag that indicates if a user must be logged in to deliver the result of this request. The default value is true
     * and can be changed by a subclass.
     */
    protected boolean loginRequired;

    /**
     * Progress of a long running request.
     */
    protected long progress;

    /**
     * Maximum progress of a long running request.
     */
    protected long progressMax;

    /**
     * A custom request path. If null, the full path is used.
     *
     * @see #getRequestPath()
     */
    protected String customPath;

    /**
     * Flag that indicates if the request was cancelled. It is the responsibility of callers to check the flag.
     */
    protected boolean cancelled;

    /**
     * Describes the item a long running request is processing, shown in the list of running tasks.
     */
    protected String statusText;

    /**
     * The page length of lists in HTML requests that name none.
     */
    protected Long defaultResultListMaxLen = Long.valueOf(150L);

    /**
     * The session of the request, the same object as {@code serverSession}, under the names the
     * resources use for it. They are set again before each request is handled.
     *
     * @see #syncSessionFields()
     */
    protected AbstractServerSession accessChecker;
    /** The session acting in this request, as the portfolio locks name it. */
    protected AbstractServerSession actor;
    protected AbstractServerSession session;
    protected AbstractServerSession userSession;
    protected AbstractServerSession accessControl;
    protected AbstractServerSession currentUser;
    /** The login session of the request (same object), for the login steps. */
    protected AbstractServerSession loginSession;
    protected AbstractServerSession authSession;

    /**
     * The logger, for resources that log through an instance.
     */
    protected final Logger logger = Logger.getInstance();

    /**
     * Creates the REST request object.
     *
     * @param clazz
     *            (must not be null) is a subclass of RestRequestHandler.
     * @param request
     *            (must not be null) is the request container with all relevant data needed by the request.
     * @return A new instance of the specified REST request class.
     * @throws ErrorCodeException
     *             If the object could not be instantiated.
     */
    @SuppressWarnings("unchecked")
    public static <R extends RestRequestHandler> R createRequest(Class<R> clazz, SecSignIdWebServer request)
            throws ErrorCodeException {
        try {
            // The new handler shares the servlet request, HTTP context and session of the given
            // request, and also its path and origin id.
            return (R) RestRequestFactory.instantiate(clazz, request.getConnection(),
                    request.getRequest(), request.getPath(), request.getOriginId(), request.getServerSession());
        } catch (InstantiationException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            // Any reflection failure becomes an ErrorCodeException with the original exception as cause.
            // No HTTP status is set here.
            throw new ErrorCodeException("Cannot create REST request: " + e.getMessage(), e);
        }
    }

    /**
     * Creates a new RestRequestHandler.
     *
     * @param servletRequest
     *            The request sent to the server that started this request.
     * @param httpReqCont
     *            The HTTP request corresponding to the operation handled here.
     * @param httpResponse
     *            (must not be null) The response.
     * @param appId
     *            ID of the mobile application or null if this value cannot be determined at this time.
     * @param status
     *            (can be null) The session of the user.
     */
    public RestRequestHandler(ServerConnection servletRequest, HttpRequest3 httpReqCont, RequestPath httpResponse,
            Long appId, AbstractServerSession status) {
        super(servletRequest, httpReqCont, httpResponse, appId, status);

        // A null httpResponse fails with NullPointerException, after the superclass constructor
        // has already run.
        this.params = new RestParams(Objects.requireNonNull(httpResponse), this::getParameters);
        syncSessionFields();

        // Login is required by default. Subclasses change loginRequired or override
        // isLoginRequired.
        this.loginRequired = true;
        this.resultMap = new HashMap<>();
    }

    /**
     * Creates a REST resource that {@link RestRequestFactory} binds to its request with
     * {@link #init}. Login is required by default, as with the other constructor.
     */
    protected RestRequestHandler() {
        super();
        this.loginRequired = true;
        this.resultMap = new HashMap<>();
    }

    /**
     * Binds this resource to its request and reads the REST parameters from the request path.
     */
    @Override
    protected void init(ServerConnection servletRequest, HttpRequest3 httpReqCont, RequestPath httpResponse,
            Long appId, AbstractServerSession status) {
        super.init(servletRequest, httpReqCont, httpResponse, appId, status);
        this.params = new RestParams(Objects.requireNonNull(httpResponse), this::getParameters);
        syncSessionFields();
    }

    /**
     * Tells if a logged in user is required for this request.
     *
     * @param conn
     *            Database connection to use if necessary.
     * @return The value of {@link #loginRequired}.
     * @see #loginRequired
     */
    protected boolean isLoginRequired(Connection conn) {
        // The login and sign-up pages and the steps of the login (Marker4) serve callers who are
        // not logged in yet.
        return loginRequired && !(this instanceof ProtectedPageHandler) && !(this instanceof Marker4);
    }

    /**
     * Checks if the client has a running session associated with this request and if there is a user who has been
     * authenticated before.
     *
     * @return True if there is an authenticated user for this session else false;
     */
    protected boolean hasLoggedInUser() {
        // A missing session counts as not logged in.
        return serverSession != null && serverSession.hasUser();
    }

    /**
     * Builds a result map that contains the session and the redirect value.
     *
     * @param appContext
     *            The database session.
     * @param redirect
     *            (can be null) A redirection string that is placed in the result map under the key "sendredirect".
     * @param conn
     *            Database connection to use if necessary.
     * @return The result map that contains the entries: "session", "sendredirect".
     */
    protected Map<String, Object> buildSessionResult(AppContext appContext, String redirect, Connection conn) {
        // serverSession is used without a null check, so this method needs a session.
        AuthSession authSession = serverSession.getLoginSession();
        if (authSession != null) {
            authSession.setAuthSessionState(authSession.getAuthSession(), 3);
        }

        Map<String, Object> resultWithSession = new HashMap<>();
        // handleResult uses the "session" entry to log the user in, and "sendredirect" for the 303
        // redirect of HTML requests. A null redirect makes it render a page instead.
        resultWithSession.put("session", serverSession);
        resultWithSession.put("sendredirect", redirect);

        return resultWithSession;
    }

    /**
     * Finishes the current request for the session user and releases the session.
     *
     * @param appContext
     *            The database session.
     * @param dbConn
     *            (can be null) Db connection to use.
     */
    protected void finishRequest(AppContext appContext, Connection dbConn) {
        if (serverSession != null) {
            // Portal external sessions return null here, so the portfolio lock release is skipped
            // for them.
            Long userIdId = getSessionUserId();
            if (userIdId != null) {
                try {
                    // A failure to release the lock is logged and does not stop the session from
                    // being finished.
                    createRequest(PortfolioLockHandler.class, this).checkInUserPortfolios(userIdId, appContext, dbConn);
                } catch (ErrorCodeException | SQLException | StatusException e) {
                    Logger.logException(e);
                }
            }

            // cancelAuthSession and end run only when there is a session. releaseSession below is called even when
            // serverSession is null.
            serverSession.cancelAuthSession(appContext, dbConn);
            serverSession.end();
        }
        releaseSession(serverSession, dbConn);
    }

    /**
     * Getter for the allowed request methods.
     *
     * @return The set of allowed HTTP methods for this request.
     * @see #isMethodAllowed(int)
     */
    protected abstract Set<Integer> getAllowedMethods();

    /**
     * Creates a new exception which tells the client that the HTTP method of the request is not allowed here.
     *
     * @return A new exception with HTTP status code 405.
     */
    protected ErrorCodeException methodNotAllowedError() {
        return new ErrorCodeException(
                "Request method " + getRequest().getMethod() + " is not allowed for REST url '" + getFullPath()
                        + "'.", 405);
    }

    /**
     * Creates a new exception which tells the client that there is a parameter but it is not accepted.
     *
     * @return A new exception with HTTP status code 400.
     */
    protected ErrorCodeException unknownParameterError() {
        return new ErrorCodeException("Unknown parameter in REST url '" + getFullPath() + "' for method "
                + getRequest().getMethod() + ".", 400);
    }

    /**
     * Creates a new exception which tells the client that one of the posted parameter names is not known.
     *
     * @return A new exception with HTTP status code 400.
     */
    protected ErrorCodeException unknownPostedParameterError() {
        return new ErrorCodeException("Unknown posted parameter in REST url '" + getFullPath() + "' for method "
                + getRequest().getMethod() + ": " + getRequest().getContentType() + "/"
                + getParameters(), 400);
    }

    /**
     * Creates a new exception which tells the client that one of the posted parameter values is not known.
     *
     * @param param
     *            (can be null) The parameter name whose value could not be used to complete the request.
     * @return A new exception with HTTP status code 400.
     */
    protected ErrorCodeException unknownPostedValueError(String param) {
        return new ErrorCodeException("Unknown posted value for parameter '" + param + "' in REST url '" + getFullPath()
                + "' for method " + getRequest().getMethod() + ": " + getRequest().getContentType() + "/"
                + getParameters(), 400);
    }

    /**
     * Creates a new exception which tells the client that a wrong number of parameters is used.
     *
     * @return A new exception with HTTP status code 400.
     */
    protected ErrorCodeException wrongParameterCountError() {
        return new ErrorCodeException("Wrong number of parameter (" + getParamCount() + ") in REST url '" + getFullPath()
                + "'.", 400);
    }

    /**
     * Creates a new exception which tells the client that there is a problem with the parameter value.
     *
     * @param param
     *            (can be null) The parameter name whose value could not be used to complete the request.
     * @return A new exception with HTTP status code 400.
     */
    protected ErrorCodeException parseParameterError(String param) {
        return createParseError(param, (Exception) null);
    }

    /**
     * Creates a new exception which tells the client that there is a problem with the parameter value.
     *
     * @param param
     *            (can be null) The parameter name whose value could not be used to complete the request.
     * @param e
     *            (can be null) The exception that was thrown while parsing the parameter value.
     * @return A new exception with HTTP status code 400.
     */
    protected ErrorCodeException createParseError(String param, Exception e) {
        // The cause's message is appended only when there is a cause. Both variants use status
        // 400.
        if (e == null) {
            return new ErrorCodeException("Could not parse parameter value '" + param + "' in REST url '" + getFullPath()
                    + "'.", 400);
        }
        return new ErrorCodeException("Could not parse parameter value '" + param + "' in REST url '" + getFullPath() + "': "
                + e.getMessage(), 400, e);
    }

    /**
     * Creates a new ErrorCodeException with HTTP internal error code.
     *
     * @param msg
     *            The message that the client shall receive.
     * @return The exception with the specified message.
     */
    public static ErrorCodeException internalError(String msg) {
        return createInternalError(msg, (Exception) null);
    }

    /**
     * Creates a new ErrorCodeException with HTTP internal error code.
     *
     * @param msg
     *            The message that the client shall receive.
     * @param cause
     *            (can be null) The cause.
     * @return The exception with the specified message.
     */
    public static ErrorCodeException internalError(String msg, Exception cause) {
        return createInternalError(msg, cause);
    }

    public static ErrorCodeException createInternalError(String msg, Exception cause) {
        return new ErrorCodeException(msg, 500, cause);
    }

    /**
     * Creates a new ErrorCodeException with HTTP code 404.
     *
     * @param type
     *            A name that identifies the type of the searched object.
     * @param qualifier
     *            An identifier that the requester used to describe the object.
     * @return The exception with the 404 HTTP code.
     */
    public static ErrorCodeException itemNotFoundError(String type, Object qualifier) {
        return createItemNotFoundError(type, qualifier, null);
    }

    /**
     * Creates a new ErrorCodeException with HTTP code 404.
     *
     * @param type
     *            A name that identifies the type of the searched object.
     * @param qualifier
     *            An identifier that the requester used to describe the object.
     * @param cause
     *            (can be null) The cause.
     * @return The exception with the 404 HTTP code.
     */
    public static ErrorCodeException createItemNotFoundError(String type, Object qualifier, Exception cause) {
        return new ErrorCodeException("Item '" + type + "' with ID '" + qualifier + "' not found.",
                404, qualifier, null, cause);
    }

    /**
     * Processes the request associated with this object.
     *
     * @param appContext
     *            (can be null) Database session to use if necessary.
     * @param conn
     *            (can be null) Db connection to use if necessary.
     * @return The result map of this request.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     * @throws ErrorCodeException
     *             If this request cannot be handled.
     */
    public final Map<String, Object> handleRequest(AppContext appContext, Connection conn)
            throws SQLException, StatusException, ErrorCodeException {
        // The session may have been resolved after construction.
        syncSessionFields();
        // The rights checks of the resource ask AccessChecker for the caller of this request.
        if (serverSession != null) {
            AccessChecker.setCaller(serverSession, serverSession.getSecSignIdBo(), serverSession.getUserIdObject());
        } else {
            AccessChecker.clearCaller();
        }
        // The method is checked against getAllowedMethods before any subclass code runs. A method
        // that is allowed but has no branch below also ends in 405.
        if (!isRequestMethodAllowed()) {
            throw methodNotAllowedError();
        }

        // progress and progressMax are reset on every call, so getProgress starts at 0 of
        // 100. An exception leaves progress where the handler stopped.
        progress = 0;
        progressMax = 100;

        // beforeExecute runs once before the method handler and can reject the request with an
        // ErrorCodeException.
        beforeExecute(appContext, conn);

        // HEAD is handled by executeGet, the same as GET.
        if (isGetRequest() || isHeadRequest()) {
            executeGet(appContext, conn);
        } else if (isPostRequest()) {
            executePost(appContext, conn);
        } else if (isDeleteRequest()) {
            executeDelete(appContext, conn);
        } else if (isPutRequest()) {
            executePut(appContext, conn);
        } else if (getMethodId() == METHOD_PATCH) {
            executePatch(appContext, conn);
        } else {
            throw methodNotAllowedError();
        }

        // A login step that started a login session of its own (loginSession) hands its cookie
        // to the client, so that the next step of the login finds it.
        if (loginSession != null && loginSession != serverSession) {
            addHeader(loginSession.createCookie());
        }

        // Only a handler that returns normally moves progress to progressMax, so that
        // getProgress reports 100.
        progress = progressMax;

        // This class assigns resultMap only in the constructor; the handlers fill that map.
        return getResultMap();
    }

    /**
     * Dispatches the request to the corresponding handler.
     */
    @Override
    protected void dispatchRequest() {
        AppContext appContext = AppContext.getInstance();
        final ServerConnection servletReq = getConnection();
        if (isClosed()) {
            Logger.logWarning("The underlying webserver connection was closed. Cannot process REST request.");
            return;
        } else if (servletReq instanceof DirectServletRequest) {
            // A DirectServletRequest skips the IP allow list, the login check and the CSRF check,
            // and runs with a null connection. A failure there is only logged, so no error
            // response is written for it.
            try {
                handleResult(handleRequest(appContext, null), null, appContext, null);
            } catch (Exception e) {
                Logger.logException(e);
            }
            return;
        }
        // REST belongs to the SecSign ID server; another web server does not serve these paths.
        if (getWebServer2() == null) {
            sendNotFound(getFullPath());
            return;
        }
        Connection conn = null;
        DelayedErrorResponse dbLessResponse = null;
        // Every return inside this try, including the rejections after the IP, login and CSRF
        // checks, still runs the finally block below. The two returns above this try do not;
        // neither of them opens a connection or reaches that cleanup.
        try {
            // The connection is opened before the IP check so that even the 401 rejection is sent
            // with it. It is null when openConnection decides that this request runs without a
            // database.
            conn = openConnection(appContext);

            // When X-Forwarded-For handling is active, this is null for a missing, empty,
            // multi-valued or unresolvable header. The null is passed to the allow list as it is.
            InetAddress reqIp = getClientAddress2();
            if (!getWebServer2().isAddressAllowed(reqIp)) {
                Logger.logWarning("The client " + reqIp + " is not allowed to send SecSign ID REST requests.");
                sendText(401, "REST requests not allowed from your IP address.", false, null, conn);
                return;
            }

            // The session is registered with SessionServer before the login check, so code reached
            // through handleRequest can look it up.
            AbstractServerSession userSession = getServerSession();
            if (userSession != null) {
                SecPkiSessionRegistry.getInstance().getRequestScope().register(AbstractServerSession.class, userSession);
            }

            Long appIdId = getOriginId();
            // A missing authenticated user ID on the servlet request is only logged. The login
            // decision below rests on isLoginRequired and hasLoggedInUser alone.
            if (servletReq.getUserId() == null) {
                Logger.logVerbose("No authenticated userid set for this request.");
            }
            // Unauthenticated HTML requests are redirected to the login page, and all other
            // requests get a 401 text reply. Both return before handleRequest runs.
            if (isLoginRequired(conn)) {
                if (!hasLoggedInUser()) {
                    if (isHtml()) {
                        Logger.logWarning("A user must be logged in for request '" + getFullPath()
                                + "' but no one is. Redirect to login page.");
                        redirectToLogin(requestPath.getPath(), requestPath.getQuery(), appIdId, conn);
                        return;
                    }
                    Logger.logError("A user must be logged in for request '" + getFullPath()
                            + "' but no one is. Send HTTP_UNAUTHORIZED to caller.");
                    sendText(401,
                            "REST url '" + StringUtils.truncate(requestPath.toString(), 2048)
                            + "' cannot be received unless a user is logged in.",
                            true, null, conn);
                    return;
                }
                // The CSRF token is checked for all requests except GET and HEAD requests.
                if (userSession != null && !isGetRequest() && !isHeadRequest() && !userSession.isHttpAuthSession()) {
                    // Reached only for requests other than GET and HEAD that have a session whose
                    // isHttpAuthSession() is false. The request continues only when BooleanUtils.bothNonNullEqual(token1,
                    // token2) holds; otherwise it ends with 401 before any handler code runs.
                    String token1 = userSession.getCsrfToken();
                    String token2 = getCsrfToken();
                    if (!BooleanUtils.bothNonNullEqual(token1, token2)) {
                        Logger.logError("The CSRF token from request '" + getBasePath() + "' with method "
                                + getRequest().getMethod()
                                + " request does not match CSRF token in session.");
                        sendText(401, "REST url '"
                                + StringUtils.truncate(requestPath.toString(), 2048) + "' cannot be processed due to wrong CSRF token.", false,
                                null, conn);
                        return;
                    }
                }
            }

            // handleResult returns true only after it has called appContext.commit(conn) itself. In every
            // other case appContext.commit(conn) is called here, so it runs once for each request that reaches
            // this point without an exception.
            Map<String, Object> resultMap = handleRequest(appContext, conn);
            boolean commit = handleResult(resultMap, userSession, appContext, conn);
            if (!commit) {
                appContext.commit(conn);
            }
        } catch (Throwable e) {
            // Throwable is caught so that errors, not only exceptions, produce a response. The
            // status comes from an ErrorCodeException, is 404 for ClassNotFoundException and 500 for
            // everything else.
            String what;
            if (e instanceof ErrorCodeException) {
                ErrorCodeException r = (ErrorCodeException) e;
                // A positive r.getSubCode() delays the error reply. sendError then fills dbLessResponse
                // instead of writing, and the finally block sends it after the wait.
                if (r.getSubCode() > 0) {
                    dbLessResponse = new DelayedErrorResponse(r);
                    Logger.logVerbose("Will send the response only after the db connection was closed and the thread has slept for "
                            + r.getSubCode() + " seconds.");
                }
                what = "Error processing REST URL '" + StringUtils.truncate(requestPath.toString(), 2048) + "'";
                sendError(r.getHttpStatus(), r.getLocalizedMessage(true, getLanguage()), e, dbLessResponse, conn);
            } else if (e instanceof ClassNotFoundException) {
                what = "REST url '" + StringUtils.truncate(requestPath.toString(), 2048)
                        + "' is not valid because a corresponding class could not be found";
                sendError(404,
                        "REST url '" + StringUtils.truncate(requestPath.toString(), 2048)
                                + "' is not valid. A corresponding class could not be found due to wrong name.",
                        e, null, conn);
            } else {
                what = "REST url '" + StringUtils.truncate(requestPath.toString(), 2048) + "' is not valid";
                sendError(500, e.getMessage(), e, null, conn);
            }

            // appContext.rollback gets the same connection, the text built above and the failure, after the
            // error response has been prepared or queued.
            appContext.rollback(conn, what, e);
        } finally {
            // This runs for every request that entered the try, including the early returns. A
            // failure here is logged so the remaining cleanup still happens.
            try {
                SecPkiSessionRegistry.getInstance().getRequestScope().clear();
            } catch (ErrorCodeException e2) {
                Logger.logException(e2);
            }
            AuthContext.clearCaller();
            AccessChecker.clearCaller();
            // The delay below starts only after this step, which the following log line describes
            // as the DB connection having been closed.
            if (appContext.isDatabaseEnabled()) {
                appContext.releaseConnection(conn);
            }
            if (dbLessResponse != null) {
                int sleepSec = dbLessResponse.getDelaySeconds();
                Logger.logWarning("DB connection was closed. Now delaying REST response for " + sleepSec + " seconds.");
                try {
                    // The wait is 1000 ms per second of r.getSubCode(), so 5 gives 5000 ms. An interrupt
                    // cuts the wait short, but the prepared reply is still sent, with no
                    // connection.
                    Thread.sleep(1000 * sleepSec);
                } catch (InterruptedException e1) {
                    Logger.logWarning("Interrupted while delaying REST response for " + sleepSec + " seconds.");
                }
                if (isHtml()) {
                    Logger.logVerbose("Sending delayed html content");
                    sendBuilderWithStatus(dbLessResponse.getStatus(), dbLessResponse.getBody());
                } else {
                    Logger.logVerbose("Sending delayed content");
                    sendText(dbLessResponse.getStatus(), dbLessResponse.getBody().toString(), false, dbLessResponse.getCause(), null);
                }
            }
        }
    }

    /**
     * Opens a database connection if the database is available and used by this request.
     *
     * @see SecSignIdWebServer#openConnection(AppContext)
     */
    @Override
    protected Connection openConnection(AppContext ds) throws SQLException {
        Connection conn = null;
        // A connection is taken only when ds.isDatabaseEnabled() holds and usesTransaction() is true. Otherwise null
        // is returned and the request proceeds without a database.
        if (ds.isDatabaseEnabled() && usesTransaction()) {
            conn = ds.getConnection();
        }
        if (conn != null) {
            // The request scope is cleared before the connection is registered under
            // Connection.class.
            SecPkiSessionRegistry.getInstance().getRequestScope().clear();
            SecPkiSessionRegistry.getInstance().getRequestScope().register(Connection.class, conn);
        } else {
            Logger.logWarning("Processing the REST request without a database connection.");
        }
        return conn;
    }

    /**
     * Sends the response for the specified result.
     *
     * @param res
     *            (can be null) The result of the handled action.
     * @param userSession
     *            (can be null) The current session of the user.
     * @param appContext
     *            (can be null) The database session.
     * @param conn
     *            (can be null) The connection to use.
     * @return True if the connection was committed here, else false.
     * @throws SQLException
     *             If a database operation fails.
     * @throws ErrorCodeException
     *             If the result cannot be handled.
     */
    private final boolean handleResult(Map<String, Object> res, AbstractServerSession userSession, AppContext appContext,
            Connection conn) throws SQLException, ErrorCodeException {
        // On a closed webserver connection nothing is sent and false is returned, so
        // dispatchRequest still calls appContext.commit(conn).
        if (isClosed()) {
            Logger.logWarning("The underlying webserver connection was closed. Cannot process REST request result.");
            return false;
        }
        // A null result maps to 404. An "exception" entry turns the whole result into an error,
        // even if other entries are present.
        if (res == null || res.containsKey("exception")) {
            String msg;
            int errorStatus;
            Throwable e;
            if (res == null) {
                errorStatus = 404;
                e = null;
                msg = "Could not find resource for REST URL '"
                        + StringUtils.truncate(requestPath.toString(), 2048) + "'";
            } else {
                // The status defaults to 500 and is replaced only by an ErrorCodeException's own status.
                // An "exception" value that is no exception yields a message naming its class.
                errorStatus = 500;
                Object obj = res.get("exception");
                if (obj instanceof ErrorCodeException) {
                    ErrorCodeException ae = (ErrorCodeException) obj;
                    e = ae;
                    msg = ae.getLocalizedMessage(true, getLanguage());
                    errorStatus = ae.getHttpStatus();
                } else if (obj instanceof Exception) {
                    e = (Throwable) obj;
                    msg = e.getMessage();
                } else {
                    e = null;
                    msg = "Found exception in result but has type " + obj.getClass().getName();
                }
            }
            sendError(errorStatus, msg, e, null, conn);
            return false;
        }

        if (requestPath.isRedirectRequested() && userSession != null) {
            final String redirectFrom = userSession.getLoginRedirectTarget();
            sendRedirect(redirectFrom, 303, null);
        }

        // A session stored under "session", as buildSessionResult does, whose hasUser() is false gets
        // login(conn) with this connection. Its getLoginRedirectTarget() then becomes the redirect location.
        if (res.get("session") instanceof AbstractServerSession && !((AbstractServerSession) res.get("session")).hasUser()) {
            AbstractServerSession logInSession = (AbstractServerSession) res.get("session");

            Logger.logInfo("Logging in user '" + logInSession.getUserName() + "' at the SecSignID Dashboard in request "
                    + getSimpleClassName() + ".");
            logInSession.login(conn);

            final String redirectFrom = logInSession.getLoginRedirectTarget();
            sendRedirect(redirectFrom, 303, null);
        }

        // Precedence: a HttpResponse in the result map is sent as it is; HTML requests come next
        // and get a redirect or a page. Only the remaining requests get the result map and
        // appContext.commit(conn) here.
        if (hasResultObject()) {
            sendContent(getResultObject());
            return false;
        } else if (isHtml()) {
            if (res.containsKey("error")) {
                addMessage((String) res.get("error"));
            }

            // The redirect uses status 303, with getRedirectTarget as the default address.
            if (res.get("sendredirect") != null) {
                final int gotoMethod = 303;
                final String redirTo = (String) res.get("sendredirect");
                String defaultAddress = getRedirectTarget();
                sendRedirect(StringUtils.isEmpty(redirTo) ? defaultAddress : redirTo, gotoMethod, null);
            } else {
                sendResponse(createPageResponse(conn));
            }
            return false;
        }

        // The commit runs before the result is sent. A failing commit therefore propagates as
        // SQLException, and dispatchRequest sends an error instead of the result.
        appContext.commit(conn);
        sendResult(buildResultMap(res));
        return true;
    }

    /**
     * Gets the entries of a result that are sent to the client: all but the "session" entry, which
     * only steers the handling of the result. A "sendredirect" entry tells a JSON client the
     * address it goes on at (the next step of a login, for example).
     *
     * @param res
     *            The result of the handled action.
     * @return A copy of the result without that entry.
     */
    protected Map<String, Object> buildResultMap(Map<String, Object> res) {
        Map<String, Object> result = new HashMap<>(res);
        result.remove("session");
        return result;
    }

    /**
     * Sends the result in the format of the request (JSON, XML or text).
     *
     * @param result
     *            The entries to send.
     */
    protected void sendResult(Map<String, Object> result) {
        sendText(serializeResponse(result));
    }

    /**
     * Redirects the client to the login page.
     *
     * @param loginPath
     *            path of the login page
     * @param logoutPath
     *            path of the logout page
     * @param appId
     *            ID of the app
     * @param conn
     *            Db connection to use
     */
    protected void redirectToLogin(String loginPath, String logoutPath, Long appId, Connection conn) {
        boolean methodRedirect = false;
        // Dashboard login paths skip redirectToIdp. When that call is skipped or returns
        // false, a 303 to the dashboard login router carries the login and logout paths in the
        // "redirect" parameter.
        if (!DashboardLoginRouter.isDashboardPath(loginPath)) {
            methodRedirect = redirectToIdp(loginPath, logoutPath, appId, conn);
        }
        if (!methodRedirect) {
            String redirectTo;
            redirectTo = UrlBuilder.of(DashboardLoginRouter.loginPath())
                    .addParameter("redirect", UrlBuilder.create(loginPath, logoutPath)).build();
            sendRedirect(redirectTo, 303, null);
        }
    }

    /**
     * Gets the IP address of the client that sent this request.
     *
     * @return The remote address if the X-Forwarded-For header is not used, else the address in that header or null if
     *         there is none, if the address is invalid or if the header contains more than one address.
     */
    private final InetAddress getClientAddress2() {
        AppContext ds = AppContext.getInstance();

        // Unless ds.getServerOptions().isRestClientReadXForwardedFor() holds, X-Forwarded-For is ignored and the remote address of the
        // connection is used.
        if (!ds.getServerOptions().isRestClientReadXForwardedFor()) {
            Logger.logVerbose("A possible X-Forwarded-For header in the REST request will be ignored.");
            return getRemoteAddress();
        }

        String[] ips = getRequest().getXForwardedFor();
        Logger.logVerbose("REST request contains X-Forwarded-For header: " + Arrays.toString(ips));

        // Exactly one address is accepted. An absent or empty header and a chain of several
        // addresses both yield null.
        if (null == ips || ips.length < 1) {
            Logger.logWarning("The client is not allowed to send SecSign ID REST requests since its HTTP "
                    + "request does not contain an X-Forwarded-For header or it was empty.");
            return null;
        } else if (ips.length > 1) {
            Logger.logWarning("The client is not allowed to send SecSign ID REST requests since its HTTP "
                    + "request contains an X-Forwarded-For header with more than one address.");
            return null;
        }
        try {
            // InetAddress.getByName also resolves a host name that is no IP literal. Only an
            // UnknownHostException leads to null.
            return InetAddress.getByName(stripPort(ips[0]));
        } catch (UnknownHostException e) {
            Logger.logWarning("The client is not allowed to send SecSign ID REST requests since its HTTP "
                    + "request contains an X-Forwarded-For header with an invalid address '" + ips[0] + "': "
                    + e.getMessage());
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Sends an HTML error page or a text message to the caller.
     *
     * @param resultCode
     *            The HTTP status code.
     * @param msg
     *            (can be null) A message that describes the error.
     * @param e
     *            (can be null) An exception that caused the error.
     * @param dbLessResponse
     *            (can be null) A prepared response that is sent after the database connection was closed.
     * @param conn
     *            The database connection.
     */
    protected void sendError(int resultCode, String msg, Throwable e, DelayedErrorResponse dbLessResponse, Connection conn) {
        // HTML requests get a translated error text, then either a 303 redirect or a full error
        // page. Other requests get a text body, escaped through StringUtils.escapeJson for JSON.
        if (isHtml()) {
            if (msg == null) {
                addMessage(MessageCatalog.getMessage(getLanguage(), 50006001,
                        (Object[]) new String[]{e + "..."}));
            } else {
                addMessage(MessageCatalog.getMessage(getLanguage(), 50006001,
                        (Object[]) new String[]{msg}));
            }

            // For 303 the target is the "sendredirect" entry of the result map when present,
            // otherwise the base path of this request.
            if (resultCode == 303) {
                String defaultAddress = getBasePath();
                Map<String, Object> resultMap = getResultMap();
                if (resultMap != null && resultMap.containsKey("sendredirect")) {
                    defaultAddress = (String) resultMap.get("sendredirect");
                }
                sendRedirect(defaultAddress, 303, null);
            } else {
                HtmlTemplatePage responsePage = DashboardLoginRouter.createErrorAction(resultCode, this, e, conn);
                // With a delayed reply the rendered page is stored in dbLessResponse, and
                // dispatchRequest sends it after the wait.
                if (dbLessResponse != null) {
                    dbLessResponse.setBody(responsePage.render());
                } else {
                    sendBuilderWithStatus(resultCode, responsePage.render());
                }
            }
        } else {
            // A null message falls back to the exception's toString, or to "Unknown exception"
            // when there is no exception either.
            if (msg == null) {
                msg = Objects.toString(e, "Unknown exception");
            }

            StringBuilder errorBox = new StringBuilder();

            if (isJson()) {
                errorBox.append(StringUtils.escapeJson(msg));
            } else {
                errorBox.append(msg);
            }

            // Append all queued messages.
            while (hasMessages()) {
                // Each queued message is separated from the text before it by a blank line. A null
                // entry still adds the separator.
                errorBox.append("\n\n");
                final String next = pollMessage();
                if (next != null) {
                    if (isJson()) {
                        errorBox.append(StringUtils.escapeJson(next));
                    } else {
                        errorBox.append(StringUtils.replace(StringUtils.replace(next, "'", "\\'"), "\"", "\\\""));
                    }
                }
            }
            // A delayed reply only collects the text here. It is sent with the stored status after
            // the connection step in dispatchRequest.
            if (dbLessResponse != null) {
                dbLessResponse.setBody(errorBox);
            } else {
                sendText(resultCode, errorBox.toString(), false, e, conn);
            }
        }
    }

    @Override
    public void cancel() {
        // This only sets the flag. The running handler has to check cancelled itself.
        cancelled = true;
    }

    @Override
    public final float getProgress() {
        // A non-positive maximum returns 0 instead of dividing by it, which would give Infinity or
        // NaN.
        if (progressMax <= 0) {
            return 0;
        }
        // The value is a percentage: 30 of 120 gives 25.0, and float arithmetic keeps fractions
        // such as 12.5.
        return (progress * 100.0f / progressMax);
    }

    @Override
    public String getCurItemProcessed() {
        return statusText;
    }

    @Override
    public Map<String, Object> getResult() {
        return resultMap;
    }

    @Override
    public long getProcessedCount() {
        return progress;
    }

    @Override
    public long getTotalCount() {
        return progressMax;
    }

    @Override
    public String getRequestedPath() {
        return customPath != null ? customPath : getFullPath();
    }

    /**
     * Executes the GET or HEAD method.
     *
     * @param ds
     *            Database session.
     * @param dbConn
     *            Db connection to use.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     * @throws ErrorCodeException
     *             If this request cannot be handled.
     */
    protected abstract void executeGet(AppContext ds, Connection dbConn) throws SQLException, StatusException, ErrorCodeException;

    /**
     * Executes the POST method.
     *
     * @param ds
     *            Database session.
     * @param dbConn
     *            Db connection to use.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     * @throws ErrorCodeException
     *             If this request cannot be handled.
     */
    protected void executePost(AppContext ds, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        // Resources without this method answer it with 405, as with executeDelete.
        throw methodNotAllowedError();
    }

    /**
     * Executes the DELETE method. The default implementation throws an exception.
     *
     * @param ds
     *            Database session.
     * @param dbConn
     *            Db connection to use.
     * @throws StatusException
     *             If a service fails.
     * @throws ErrorCodeException
     *             If this request cannot be handled.
     * @throws SQLException
     *             If a database operation fails.
     */
    protected void executeDelete(AppContext ds, Connection dbConn) throws StatusException, ErrorCodeException, SQLException {
        throw methodNotAllowedError();
    }

    /**
     * Executes the PUT method.
     *
     * @param ds
     *            Database session.
     * @param dbConn
     *            Db connection to use.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     * @throws ErrorCodeException
     *             If this request cannot be handled.
     */
    protected void executePut(AppContext ds, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        // Resources without this method answer it with 405, as with executeDelete.
        throw methodNotAllowedError();
    }

    /**
     * Executes the PATCH method (a change of some attributes); 405 where a resource has none.
     */
    protected void executePatch(AppContext ds, Connection dbConn) throws SQLException, StatusException, ErrorCodeException {
        throw methodNotAllowedError();
    }

    /**
     * Tells if the specified method is allowed for this request.
     *
     * @param httpMethod
     *            The integer id of the HTTP method candidate.
     * @return True if the specified HTTP method is allowed for this request else false.
     * @see #isRequestMethodAllowed()
     */
    protected boolean isMethodAllowed(int httpMethod) {
        return getAllowedMethods().contains(httpMethod);
    }

    /**
     * Tells if the HTTP method used to send this request is allowed here.
     *
     * @return True if the method type of this request is allowed else false.
     * @see #isMethodAllowed(int)
     */
    protected boolean isRequestMethodAllowed() {
        return isMethodAllowed(getMethodId());
    }

    /**
     * Called before the request is executed. By default, this method does nothing.
     *
     * @param ds
     *            The current database session.
     * @param conn
     *            The database connection to use.
     * @throws ErrorCodeException
     *             If this request is wrong.
     * @see #handleRequest(AppContext, Connection)
     */
    protected void beforeExecute(AppContext ds, Connection conn) throws ErrorCodeException {
    }

    /**
     * Tells if a parameter is allowed: it is sent by the caller or no information parameter was sent.
     *
     * @param param
     *            The parameter name to check.
     * @return True if the specified parameter is allowed in this request else false.
     */
    protected boolean isParamAllowed(String param) {
        // A sent parameter is always allowed. An unsent one is allowed only when no information
        // parameter was sent. With information names {"a","b"} and only "a" sent, "c" is refused.
        if (hasParam(param)) {
            return true;
        }

        return !hasInfoParams();
    }

    /**
     * Tells if there are information parameters in the current REST request.
     *
     * @return True if there are information parameters else false.
     * @see #getInfoParamNames()
     */
    protected boolean hasInfoParams() {
        // The set is computed once on first use and cached, so later parameter changes are not
        // seen. A subclass that does not override getInfoParamNames gets
        // UnsupportedOperationException here.
        if (infoParams == null) {
            infoParams = new HashSet<>();
            for (String key : getInfoParamNames()) {
                if (hasParam(key)) {
                    infoParams.add(key);
                }
            }
        }

        return !infoParams.isEmpty();
    }

    /**
     * Tells if a parameter is an information parameter and has been sent by the caller.
     *
     * @param param
     *            The parameter.
     * @return True if the specified parameter is an information parameter and has been sent by the caller else false.
     */
    protected boolean containsInfoParam(String param) {
        // This fills the cache first, so infoParams is not null below.
        if (infoParams == null) {
            hasInfoParams();
        }

        return infoParams.contains(param);
    }

    /**
     * Tells if the information is asked for: its parameter was sent, or no information parameter
     * was sent at all (then every information is given), as {@link #isParamAllowed(String)}.
     */
    protected boolean hasInfoParam(String param) {
        return isParamAllowed(param);
    }

    /**
     * Tells if the information parameter is the only information parameter sent.
     *
     * @param param
     *            The parameter.
     * @return True if the specified parameter is the only information parameter else false.
     */
    protected boolean isOnlyInfoParam(String param) {
        // True only when exactly one information parameter was sent and it is this one.
        return containsInfoParam(param) && infoParams.size() == 1;
    }

    /**
     * Gets the information parameter names. Must be overridden by subclasses that use information parameters.
     *
     * @return The information parameter names.
     */
    protected String[] getInfoParamNames() {
        throw new UnsupportedOperationException("Call of method hasInformationParam() required "
                + "overriding of method getInfoParamNames()");
    }

    /**
     * Gets the user id of a portal external session, else the user id of the session.
     *
     * @return The user id or null if it cannot be determined.
     */
    protected Long getEffectiveUserId() {
        // A portal external session uses its own y(), because getSessionUserId returns null for
        // that type.
        if (serverSession instanceof PortalExternalSession2) {
            return ((PortalExternalSession2) serverSession).getExternalUserId();
        }
        return getSessionUserId();
    }

    /**
     * Gets the user id of the session.
     *
     * @return The userId associated with the current session or null if it cannot be determined.
     * @see #getEffectiveUserId()
     */
    protected Long getSessionUserId() {
        if (serverSession instanceof PortalExternalSession2) {
            return null;
        }
        if (serverSession != null && serverSession.getUserIdObject() != null) {
            return serverSession.getUserIdObject().getId();
        }
        return null;
    }

    @NotNull
    protected RemoteSignatureStateService getContextBean() throws ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getRemoteSignatureStateService();
    }

    /**
     * Gets the workflow configuration.
     *
     * @param orgId
     *            ID of the organization whose configuration is requested.
     * @param ds
     *            Database session.
     * @param conn
     *            Database connection to use.
     * @return The workflow configuration for the specified organization.
     * @throws ErrorCodeException
     *             If an error occurred while getting the configuration.
     */
    protected WorkflowConf loadWorkflowConf(Long orgId, AppContext ds, Connection conn)
            throws ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getWorkflowConfigService().getWorkflowConfig(orgId);
    }

    /**
     * Gets the user configuration.
     *
     * @param userId
     *            ID whose configuration is requested.
     * @param ds
     *            Database session.
     * @return The user config.
     * @throws StatusException
     *             If a service fails.
     * @throws ErrorCodeException
     *             If an error occurred while getting the configuration.
     * @throws SQLException
     *             If a database operation fails.
     */
    protected UserConfig loadUserConfig(Long userId, AppContext ds)
            throws StatusException, ErrorCodeException, SQLException {
        return SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(userId);
    }

    /**
     * Gets the workflow context specified by the "Context" parameter.
     *
     * @param ds
     *            Database session.
     * @param conn
     *            Database connection to use.
     * @return The workflow context or null if the parameter is not set.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     */
    protected WorkflowContext loadWorkflowContext(AppContext ds, Connection conn) throws SQLException, StatusException {
        final String ctxIdStr = getStringParam("Context");
        // Without a "Context" parameter the result is null rather than an error.
        return ctxIdStr != null ? loadWorkflowContextByName(ctxIdStr, ds, conn) : null;
    }

    /**
     * Gets the workflow context with the specified ID or name.
     *
     * @param ctxIdStr
     *            (must not be null) The ID or the name of the workflow context.
     * @param ds
     *            Database session.
     * @param conn
     *            Database connection to use.
     * @return The workflow context.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     */
    protected WorkflowContext loadWorkflowContextByName(String ctxIdStr, AppContext ds, Connection conn)
            throws SQLException, StatusException {
        // When StringUtils.isNumeric(ctxIdStr) holds, the value is parsed as the numeric ID. Otherwise it
        // is looked up as a name within this organization.
        if (StringUtils.isNumeric(ctxIdStr)) {
            // It is the ID, not the name.
            return loadWorkflowContextById(Long.valueOf(ctxIdStr), ds, conn);
        }
        WorkflowContextDao contextDbo = ServiceLocator.getInstance(WorkflowContextDao.class);
        return contextDbo.findFirstByShortName(ctxIdStr, getOrgId(), conn);
    }

    /**
     * Gets the workflow context with the specified database ID.
     *
     * @param ctxIdId
     *            ID of the workflow context.
     * @param ds
     *            Database session.
     * @param conn
     *            Database connection to use.
     * @return The workflow context.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     */
    protected WorkflowContext loadWorkflowContextById(Long ctxIdId, AppContext ds, Connection conn)
            throws SQLException, StatusException {
        WorkflowContextDao contextDbo = ServiceLocator.getInstance(WorkflowContextDao.class);
        return contextDbo.findById(ctxIdId, getOrgId(), conn);
    }

    /**
     * Returns the server status as a Map.
     *
     * @param ds
     *            (must not be null) The database session.
     * @param conn
     *            The database connection to use.
     * @return A new Map with the entries "ping", "secsignidservername", "servicename", "secsignidserverversion",
     *         "secsignidserverbaseurl" and, for logged in users, "databasestatus" and "maintenancemode".
     * @throws IllegalStateException
     *             If the server is not running.
     */
    public Map<String, Object> getServerStatus(AppContext ds, Connection conn) {
        // This throws IllegalStateException, not ErrorCodeException. In dispatchRequest it falls into
        // the generic branch and becomes a 500.
        if (!ds.isDatabaseEnabled() || !ds.isRunning() || conn == null) {
            throw new IllegalStateException("Server is not running.");
        }

        final Map<String, Object> status = new HashMap<>();
        status.put("ping", 1);

        // Details are shown only to a logged-in session or a portal external session. Others get
        // the four server keys with null values and no "databasestatus" or "maintenancemode"
        // entry.
        if (serverSession != null && (serverSession.hasUser() || serverSession instanceof PortalExternalSession2)) {
            // Both name keys get the same value from getServerName.
            status.put("secsignidservername", getServerName(getOriginId(), conn));
            status.put("servicename", getServerName(getOriginId(), conn));
            status.put("secsignidserverversion", VersionInfo.getVersion());
            status.put("secsignidserverbaseurl", getServerBaseUrl());
            status.put("databasestatus", ds.isDatabaseEnabled() ? "up" : "down");
            status.put("maintenancemode", ds.getServerOptions().isMaintenanceMode());
        } else {
            status.put("secsignidservername", null);
            status.put("servicename", null);
            status.put("secsignidserverversion", null);
            status.put("secsignidserverbaseurl", null);
        }

        return status;
    }

    protected String getServerBaseUrl() {
        return OrgConfigDao.getBaseUrl(getOriginId());
    }

    protected String getIdServerUrl(final Long appId, AppContext ds, Connection conn) {
        // If building the URL from ds.getServerOptions().getMobileHostPort(appId) throws MalformedURLException, the server base
        // URL passed through StringUtils.stripPrefix with the two scheme prefixes is used instead.
        try {
            return ds.getServerOptions().getMobileHostPort(appId).toString();
        } catch (MalformedURLException e) {
            Logger.logException(e, "Cannot get idserverurl from mobile host port");
        }
        String siteUrl = getServerBaseUrl();
        return StringUtils.stripPrefix(siteUrl, new String[]{"https://", "http://"});
    }

    /**
     * Gets the name of the server for the specified app.
     *
     * @param appId
     *            Application ID.
     * @param conn
     *            Database connection to use.
     * @return The name of the server.
     */
    protected String getServerName(Long appId, Connection conn) {
        return getAccountService().getServerName(appId, getLanguage(), conn);
    }

    /**
     * Clears the cached data of the organization.
     */
    protected void clearCache() {
        CacheManager.getInstance().clearSessionCaches(getOrgId());
    }

    /**
     * Tells if the specified user has the specified permission.
     *
     * @param userId
     *            ID of the user.
     * @param permTypeId
     *            ID of the permission type.
     * @param conn
     *            Db connection to use.
     * @return True if the permission is granted, else false.
     * @throws StatusException
     *             If a service fails.
     * @throws ErrorCodeException
     *             If the permission cannot be checked.
     */
    protected boolean hasPermission(final Long userId, int permTypeId, Connection conn)
            throws StatusException, ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getUserIdFlagChecker().checkUserIdFlag(userId, permTypeId);
    }

    /**
     * Loads the authentication context of the specified user and request.
     *
     * @param userId
     *            user ID of the request.
     * @param reqId
     *            instance ID of the request.
     * @param ds
     *            Database session.
     * @param conn
     *            The database connection to use.
     * @return The authentication context.
     * @throws SQLException
     *             if a database error occured.
     * @throws StatusException
     *             If a service fails.
     */
    protected AuthContext loadUserRequest(Long userId, Long reqId, AppContext ds, Connection conn)
            throws SQLException, StatusException {

        AuthSessionQuery auth = new AuthSessionQuery(ds, getAuthContext());
        return auth.findPendingChallenge(userId, reqId, true, conn);
    }

    /**
     * Validates the specified login name.
     *
     * @param loginName
     *            Login name to check.
     * @param ds
     *            Database session.
     * @param conn
     *            The database connection to use.
     * @return The result of the check or false if any exception occured.
     */
    protected boolean validateUserName(String loginName, AppContext ds, Connection conn) {
        // Any exception is logged and stored as the error message. False therefore means either a
        // failed check or a failure to run the check.
        try {
            final FourEyesConfService certCheck = new FourEyesConfService(ds, getAuthContext());
            return certCheck.isActiveForDataProcess(loginName, getOrgId(), conn);
        } catch (Exception e) {
            Logger.logException(e);
            addMessage(e.getMessage());
        }
        return false;
    }

    /**
     * Validates the specified login names.
     *
     * @param loginNames
     *            Login names to check.
     * @param ds
     *            Database session.
     * @param conn
     *            The database connection to use.
     * @return The result of the check or false if no login name is given or any exception occured.
     */
    protected boolean validateUserNames(String[] loginNames, AppContext ds, Connection conn) {
        // A null or empty array gives false without calling the check.
        if (loginNames == null || loginNames.length < 1) {
            return false;
        }
        try {
            final FourEyesConfService certCheck = new FourEyesConfService(ds, getAuthContext());
            return certCheck.areDataProcessesActive(loginNames, false, getOrgId(), conn);
        } catch (Exception e) {
            Logger.logException(e);
            addMessage(e.getMessage());
            return false;
        }
    }

    /**
     * Returns the person of the specified user.
     *
     * @param userId
     *            the id of the user.
     * @param ds
     *            The database session.
     * @param conn
     *            The database connection to use.
     * @return The person of the user.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     * @throws ErrorCodeException
     *             If the user could not be checked.
     */
    protected Person getPersonTable(Long userId, AppContext ds, final Connection conn)
            throws SQLException, StatusException, ErrorCodeException {
        Logger.logVerbose("Get person table of userid '" + userId + "'");

        // Users that are not visible are loaded too. checkUserId decides whether they pass before
        // the person is read.
        UserId table = loadUserId(userId, true, ds, conn);

        checkUserId(table);

        return new PersonDao2(ds, getAuthContext()).findPersonWithContacts(conn, table.getPersonId(), false);
    }

    /**
     * Builds an id profile from the request parameters.
     *
     * @param missingInfos
     *            (can be null) Receives the names of the missing items.
     * @return The id profile built from the request parameters.
     */
    @NotNull
    protected IdProfile buildIdProfile(Collection<String> missingInfos) {
        // Without a caller collection, the missing names go into a local list that is discarded.
        if (missingInfos == null) {
            missingInfos = new ArrayList<>();
        }

        final IdProfile profile = new IdProfile();

        // The profile starts from the public and verified defaults. Each field below changes only
        // when its parameter is present, so absent parameters keep the default.
        profile.setPublicAndVerfiedDefaultValues();

        // Pattern for the text fields: a value for which StringUtils.isEmpty holds is listed as missing
        // unless <name>_skipnullvalue parses as true. The value is stored in the profile either
        // way.
        if (hasParam("salutation")) {
            String salutation = getParameter("salutation");
            if (StringUtils.isEmpty(salutation) && !Boolean.parseBoolean(getParameter("salutation_skipnullvalue"))) {
                missingInfos.add("salutation");
            }
            profile.setSalutation(salutation);
        }
        // Visibility keys are read in lower case, so "salutationVisi" comes from the parameter
        // "salutationvisi". An absent value keeps the current visibility.
        setVisibilityValue("salutationVisi", profile::setSalutationVisi);

        if (hasParam("title")) {
            String title = getParameter("title");
            if (StringUtils.isEmpty(title) && !Boolean.parseBoolean(getParameter("title_skipnullvalue"))) {
                missingInfos.add("title");
            }
            profile.setTitle(title);
        }
        setVisibilityValue("titleVisib", profile::setTitleVisib);

        if (hasParam("nobilitytitle")) {
            String nobiliTit = getParameter("nobilitytitle");
            if (StringUtils.isEmpty(nobiliTit) && !Boolean.parseBoolean(getParameter("nobilitytitle_skipnullvalue"))) {
                missingInfos.add("nobilitytitle");
            }
            profile.setNobilityTitle(nobiliTit);
        }
        setVisibilityValue("nobiliTitVisib", profile::setNobiliTitVisib);

        if (hasParam("firstname")) {
            String firstname = getParameter("firstname");
            if (StringUtils.isEmpty(firstname) && !Boolean.parseBoolean(getParameter("firstname_skipnullvalue"))) {
                missingInfos.add("firstname");
            }
            profile.setFirstName(firstname);
        }
        setVisibilityValue("firstNameVisib", profile::setFirstNameVisib);

        if (hasParam("middlename")) {
            String middlename = getParameter("middlename");
            if (StringUtils.isEmpty(middlename) && !Boolean.parseBoolean(getParameter("middlename_skipnullvalue"))) {
                missingInfos.add("middlename");
            }
            profile.setMiddleName(middlename);
        }
        setVisibilityValue("middleNameVisi", profile::setMiddleNameVisi);

        if (hasParam("lastname")) {
            String lastname = getParameter("lastname");
            if (StringUtils.isEmpty(lastname) && !Boolean.parseBoolean(getParameter("lastname_skipnullvalue"))) {
                missingInfos.add("lastname");
            }
            profile.setLastName(lastname);
        }
        setVisibilityValue("lastNameVisib", profile::setLastNameVisib);

        // A birthdate listed as missing is not stored. In every other case it is parsed, and a
        // parse failure also lists it as missing.
        if (hasParam("birthdate")) {
            String birthdate = getParameter("birthdate");
            if (StringUtils.isEmpty(birthdate) && !Boolean.parseBoolean(getParameter("birthdate_skipnullvalue"))) {
                missingInfos.add("birthdate");
            } else {
                try {
                    Date date = parseDate(birthdate);
                    profile.setBirthDate(date);
                } catch (ParseException e) {
                    Logger.logException(e);
                    missingInfos.add("birthdate");
                }
            }
        }
        setVisibilityValue("birthDateVisib", profile::setBirthDateVisib);

        if (hasParam("birthplace")) {
            String birthplace = getParameter("birthplace");
            if (StringUtils.isEmpty(birthplace) && !Boolean.parseBoolean(getParameter("birthplace_skipnullvalue"))) {
                missingInfos.add("birthplace");
            }
            profile.setBirthPlace(birthplace);
        }
        setVisibilityValue("birthPlaceVisi", profile::setBirthPlaceVisi);

        if (hasParam("birthcountry")) {
            String birthcntry = getParameter("birthcountry");
            if (StringUtils.isEmpty(birthcntry) && !Boolean.parseBoolean(getParameter("birthcountry_skipnullvalue"))) {
                missingInfos.add("birthcountry");
            }
            profile.setBirthCountry(birthcntry);
        }
        setVisibilityValue("birthCntryVisi", profile::setBirthCntryVisi);

        // Nationality and e-mail differ from the pattern: a value listed as missing is not stored,
        // so the profile default stays.
        if (hasParam("nationality")) {
            String nationality = getParameter("nationality");
            if (StringUtils.isEmpty(nationality) && !Boolean.parseBoolean(getParameter("nationality_skipnullvalue"))) {
                missingInfos.add("nationality");
            } else {
                profile.setNationality(nationality);
            }
        }
        setVisibilityValue("nationltyVisib", profile::setNationltyVisib);

        if (hasParam("email")) {
            String mail = getParameter("email");
            // The missing name differs from the parameter name here, as it also does for
            // mobilephonenr, landlinenr, company, zip, upn, adguid and adsid.
            if (StringUtils.isEmpty(mail) && !Boolean.parseBoolean(getParameter("email_skipnullvalue"))) {
                missingInfos.add("emailAddress");
            } else {
                profile.setEmailAddress(mail);
            }
        }
        setVisibilityValue("emailAddrVisib", profile::setEmailAddrVisib);

        if (hasParam("language")) {
            String language = getParameter("language");
            if (StringUtils.isEmpty(language) && !Boolean.parseBoolean(getParameter("language_skipnullvalue"))) {
                missingInfos.add("language");
            }
            profile.setLanguage(language);
        }
        setVisibilityValue("languagevisib", profile::setLanguageVisib);

        // Either the number or its trailing part triggers the update. With the skip flag set and
        // no phone number found, an empty string is stored instead of null.
        if (hasParam("mobilephonenr") || hasParam("mobilephonenrtrailing")) {
            final PhoneNumber pn = getPhoneNumber("mobilephonenr");
            if (pn == null && !Boolean.parseBoolean(getParameter("mobilephonenr_skipnullvalue"))) {
                missingInfos.add("mobilPhoneNr");
            } else {
                profile.setMobilPhoneNr(pn != null ? pn.getNumber() : "");
            }
        }
        setVisibilityValue("mbilPhnNrVisi", profile::setMbilPhnNrVisi);

        if (hasParam("landlinenr") || hasParam("landlinenrtrailing")) {
            final PhoneNumber pn = getPhoneNumber("landlinenr");
            if (pn == null && !Boolean.parseBoolean(getParameter("landlinenr_skipnullvalue"))) {
                missingInfos.add("landlineNr");
            } else {
                profile.setLandlineNr(pn != null ? pn.getNumber() : "");
            }
        }
        setVisibilityValue("landlineNrVisi", profile::setLandlineNrVisi);

        // The annotation is only changed if the parameter was sent.
        String annotation = getParameter("annotation");
        // The annotation is stored as UTF-8 bytes, taken as sent, without the missing check the
        // other fields have.
        if (annotation != null) {
            profile.setAnnotation(annotation.getBytes(StandardCharsets.UTF_8));
        }

        if (hasParam("position")) {
            String position = getParameter("position");
            if (StringUtils.isEmpty(position) && !Boolean.parseBoolean(getParameter("position_skipnullvalue"))) {
                missingInfos.add("position");
            }
            profile.setPosition(position);
        }
        setVisibilityValue("positionVisib", profile::setPositionVisib);

        if (hasParam("department")) {
            String department = getParameter("department");
            if (StringUtils.isEmpty(department) && !Boolean.parseBoolean(getParameter("department_skipnullvalue"))) {
                missingInfos.add("department");
            }
            profile.setDepartment(department);
        }
        setVisibilityValue("departmentVisi", profile::setDepartmentVisi);

        if (hasParam("company")) {
            String company = getParameter("company");
            if (StringUtils.isEmpty(company) && !Boolean.parseBoolean(getParameter("company_skipnullvalue"))) {
                missingInfos.add("companyName");
            }
            profile.setCompanyName(company);
        }
        setVisibilityValue("companyNamVisi", profile::setCompanyNamVisi);

        if (hasParam("mailsalutation")) {
            final String mailsalutation = getParameter("mailsalutation");
            if (StringUtils.isEmpty(mailsalutation) && !Boolean.parseBoolean(getParameter("mailsalutation_skipnullvalue"))) {
                missingInfos.add("mailsalutation");
            }
            profile.setMailSalutation(mailsalutation);
        }
        setVisibilityValue("mailSalutVisib", profile::setMailSalutVisib);

        if (hasParam("co")) {
            final String co = getParameter("co");
            if (StringUtils.isEmpty(co) && !Boolean.parseBoolean(getParameter("co_skipnullvalue"))) {
                missingInfos.add("co");
            }
            profile.setCo(co);
        }
        setVisibilityValue("coVisibility", profile::setCoVisibility);

        if (hasParam("attraddition1")) {
            String attrAdditional1 = getParameter("attraddition1");
            if (StringUtils.isEmpty(attrAdditional1) && !Boolean.parseBoolean(getParameter("attraddition1_skipnullvalue"))) {
                missingInfos.add("attraddition1");
            }
            profile.setAttrAddition1(attrAdditional1);
        }
        setVisibilityValue("attrAddt1Visi", profile::setAttrAddt1Visi);

        if (hasParam("attraddition2")) {
            String attraddition2 = getParameter("attraddition2");
            if (StringUtils.isEmpty(attraddition2) && !Boolean.parseBoolean(getParameter("attraddition2_skipnullvalue"))) {
                missingInfos.add("attraddition2");
            }
            profile.setAttrAddition2(attraddition2);
        }
        setVisibilityValue("attrAddt2Visi", profile::setAttrAddt2Visi);

        if (hasParam("address1")) {
            String address1 = getParameter("address1");
            if (StringUtils.isEmpty(address1) && !Boolean.parseBoolean(getParameter("address1_skipnullvalue"))) {
                missingInfos.add("address1");
            }
            profile.setAddress1(address1);
        }
        // "street" fills address1 only while address1 is still null, for example when "address1"
        // was not sent. Its missing entry is reported as "address1".
        if (profile.getAddress1() == null && hasParam("street")) {
            String street = getParameter("street");
            if (StringUtils.isEmpty(street) && !Boolean.parseBoolean(getParameter("street_skipnullvalue"))) {
                missingInfos.add("address1");
            }
            profile.setAddress1(street);
        }
        setVisibilityValue("address1Visib", profile::setAddress1Visib);

        if (hasParam("address2")) {
            String address2 = getParameter("address2");
            if (StringUtils.isEmpty(address2) && !Boolean.parseBoolean(getParameter("address2_skipnullvalue"))) {
                missingInfos.add("address2");
            }
            profile.setAddress2(address2);
        }
        setVisibilityValue("address2Visib", profile::setAddress2Visib);

        if (hasParam("city")) {
            String city = getParameter("city");
            if (StringUtils.isEmpty(city) && !Boolean.parseBoolean(getParameter("city_skipnullvalue"))) {
                missingInfos.add("city");
            }
            profile.setCity(city);
        }
        setVisibilityValue("cityVisibility", profile::setCityVisibility);

        if (hasParam("zip")) {
            String zip = getParameter("zip");
            if (StringUtils.isEmpty(zip) && !Boolean.parseBoolean(getParameter("zip_skipnullvalue"))) {
                missingInfos.add("zipCode");
            }
            profile.setZipCode(zip);
        }
        setVisibilityValue("zipCodeVisib", profile::setZipCodeVisib);

        if (hasParam("state")) {
            if (StringUtils.isEmpty(getParameter("state")) && !Boolean.parseBoolean(getParameter("state_skipnullvalue"))) {
                missingInfos.add("state");
            }
            profile.setState(getParameter("state"));
        }
        setVisibilityValue("stateVisib", profile::setStateVisib);

        if (hasParam("country")) {
            String country = getParameter("country");
            if (StringUtils.isEmpty(country) && !Boolean.parseBoolean(getParameter("country_skipnullvalue"))) {
                missingInfos.add("country");
            }
            profile.setCountry(country);
        }
        setVisibilityValue("countryVisib", profile::setCountryVisib);

        if (hasParam("upn")) {
            String upn = getParameter("upn");
            if (StringUtils.isEmpty(upn) && !Boolean.parseBoolean(getParameter("upn_skipnullvalue"))) {
                missingInfos.add("userprincipalname");
            }
            profile.setUserPrincipalName(upn);
        }
        setVisibilityValue("upnVisibility", profile::setUpnVisibility);

        if (hasParam("adguid")) {
            String adguid = getParameter("adguid");
            if (StringUtils.isEmpty(adguid) && !Boolean.parseBoolean(getParameter("adguid_skipnullvalue"))) {
                missingInfos.add("adobjectguid");
            }
            profile.setAdObjectGUID(adguid);
        }
        setVisibilityValue("adguidvisib", profile::setAdObjectGUIDVisib);

        if (hasParam("adsid")) {
            String adsid = getParameter("adsid");
            if (StringUtils.isEmpty(adsid) && !Boolean.parseBoolean(getParameter("adsid_skipnullvalue"))) {
                missingInfos.add("adobjectsid");
            }
            profile.setAdObjectSid(adsid);
        }
        setVisibilityValue("adsidvisib", profile::setAdObjectSidVisib);

        // The overall profile visibility is set last, independent of the field parameters.
        setVisibilityValue("prfvisibility", profile::setPrfVisibility);
        return profile;
    }

    /**
     * Passes the long value of the parameter with the lower case key to the setter if the value is not null.
     *
     * @param camelValueKey
     *            The parameter key.
     * @param setter
     *            The long setter method reference.
     */
    private final void setVisibilityValue(@NotNull String camelValueKey, @NotNull Consumer<Long> setter) {
        Objects.requireNonNull(camelValueKey, "setVisibilityValue: valueKey must not be null");
        Objects.requireNonNull(setter, "setVisibilityValue: setter must not be null");

        // For example, "zipCodeVisib" is read from "zipcodevisib". When getLongValue returns null,
        // the setter is not called.
        Long param = getLongValue(camelValueKey.toLowerCase());
        if (param != null) {
            setter.accept(param);
        }
    }

    /**
     * Loads the id profile for the specified SecSign ID.
     *
     * @param partyName
     *            (must not be null) The SecSign ID.
     * @param resetVisibility
     *            flag passed to the lookup.
     * @param ds
     *            The database session.
     * @param conn
     *            The database connection to use.
     * @return The id profile.
     * @throws StatusException
     *             if a required service could not be loaded.
     * @throws ErrorCodeException
     *             on any other error
     */
    protected IdProfile loadIdProfile(String partyName, boolean resetVisibility, AppContext ds, Connection conn)
            throws StatusException, ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getIdProfileLookup().findIdProfileMerged(partyName, getOrgId(), resetVisibility);
    }

    /**
     * Gets the id profile of the specified SecSign ID.
     *
     * @param secSignId
     *            (must not be null) The SecSign ID.
     * @param ds
     *            The database session.
     * @return The id profile.
     * @throws ErrorCodeException
     *             on any error
     */
    protected IdProfile loadIdProfileForId(SecSignID secSignId, AppContext ds) throws ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getIdProfileLookup().getIdProfileBySecSignId(secSignId);
    }

    /**
     * Loads the SecSignID object with the specified name.
     *
     * @param partyName
     *            (must not be null) The SecSign ID.
     * @param ds
     *            The database session.
     * @param conn
     *            Db connection to use.
     * @return The SecSignID object or null if there is none.
     * @throws ErrorCodeException
     *             on any error.
     */
    protected SecSignID findSecSignId(String partyName, AppContext ds, Connection conn) throws ErrorCodeException {
        return findSecSignId(partyName, true, ds, conn);
    }

    protected SecSignID findSecSignId(String partyName, boolean filter, AppContext ds, Connection conn)
            throws ErrorCodeException {
        return findSecSignIdWithFlag(partyName, getOriginId(), filter, ds, conn);
    }

    protected SecSignID findSecSignIdWithFlag(String partyName, boolean filter, AppContext ds, Connection conn)
            throws ErrorCodeException {
        return findSecSignId(partyName, filter, ds, conn);
    }

    protected SecSignID findSecSignIdWithFlag(String partyName, Long secSignIdUser, boolean filter, AppContext ds,
            Connection conn) throws ErrorCodeException {

        return findSecSignIdWithFlag(partyName, secSignIdUser, filter, false, ds, conn);
    }

    protected SecSignID findSecSignIdWithFlag(String partyName, Long secSignIdUser, boolean filter,
            boolean canDelete, AppContext ds, Connection conn) throws ErrorCodeException {

        return SecPkiSessionRegistry.getInstance().getSecSignIdService().findSecSignIdByName(partyName, secSignIdUser, filter, canDelete);

    }

    protected SecSignID findSecSignIdWithFlagUnused(String partyName, Long secSignIdUser, boolean filter,
            boolean canDelete, AppContext ds, Connection conn) throws ErrorCodeException {

        return SecPkiSessionRegistry.getInstance().getSecSignIdService().querySecSignIdFromDb(partyName, secSignIdUser, filter, canDelete);
    }

    /**
     * Checks if the specified SecSign ID exists.
     *
     * @param partyName
     *            (must not be null) The SecSign ID.
     * @param ds
     *            The database session.
     * @param conn
     *            Database connection to use.
     * @return A map with the entries "secsignid" and "exist".
     * @throws ErrorCodeException
     *             If the name is not valid.
     */
    protected Map<String, Object> checkSecSignIdExists(String partyName, AppContext ds, Connection conn)
            throws ErrorCodeException {

        // The name is first checked by getAccountService().checkUsername. Code 44 is reported as existing, as
        // the log explains for block-listed names, and any other DatabaseException becomes a 400.
        try {
            getAccountService().checkUsername(partyName, getOriginId(), conn);
        } catch (DatabaseException e) {
            if (e.getCode() == 44) {
                Logger.logInfo("The SecSign ID '" + partyName
                        + "' is on the block list so we return exist=true, "
                        + "although it actually was deleted.");
                final Map<String, Object> result = new HashMap<>();
                result.put("secsignid", partyName);
                result.put("exist", true);
                return result;
            }
            throw new ErrorCodeException("The chosen username is not valid: " + e.getMessage(),
                    400, e);
        }

        // The lookup passes filter false, unlike the default findSecSignId overload, which passes
        // true.
        SecSignID secSignID = findSecSignId(partyName, false, ds, conn);

        final Map<String, Object> result = new HashMap<>();
        result.put("secsignid", partyName);
        result.put("exist", secSignID != null);
        return result;
    }

    /**
     * Gets the restoration information of the specified SecSign ID without checking access rights.
     *
     * @param secSignIDObject
     *            (must not be null) The SecSign ID.
     * @param ds
     *            The database session.
     * @param conn
     *            Db connection to use.
     * @return A map with the restoration information.
     */
    protected Map<String, Object> getRestorationInfo(SecSignID secSignIDObject, AppContext ds, Connection conn) {

        Logger.logDebug("Get user restoration information of secsign id '" + secSignIDObject + "' without check");

        final Map<String, Object> result = new HashMap<>();
        // Both keys are always present. They stay null when the SecSign ID has no restoration
        // code, and "resetrestorecode" is then absent.
        result.put("restorecode", null);
        result.put("restoreurl", null);
        if (secSignIDObject.getRestoreCode() == null) {
            Logger.logDebug("Cannot get information about restoration because no restoration code is known for SecSign ID '"
                    + secSignIDObject.getUserName() + "'.");
            return result;
        }

        result.put("restorecode", secSignIDObject.getRestoreCode());
        result.put("resetrestorecode", secSignIDObject.getResetRestoreCode());

        // The app ID passed on is secSignIDObject.getOrgId(), not the app ID of this request.
        result.putAll(buildRestorationUrl(secSignIDObject.getUserName(), secSignIDObject.getRestoreCode(),
                secSignIDObject.getOrgId(), ds, conn));
        return result;
    }

    /**
     * Builds the information for a restoration of a SecSign ID in the app.
     *
     * @param secSignId
     *            The SecSign ID.
     * @param restorationCode
     *            The restoration code.
     * @param appId
     *            The app ID.
     * @param ds
     *            The database session.
     * @param conn
     *            Db connection to use.
     * @return A map with the entries "appid", "idserverurl", "restoreurl" and "qrcodebase64".
     */
    private final Map<String, Object> buildRestorationUrl(final String secSignId, final String restorationCode,
            final Long appId, AppContext ds, Connection conn) {
        final String idServerUrl = getIdServerUrl(appId, ds, conn);
        final String appIdStr = ds.getServerOptions().getAppId();
        final StringBuilder restoreUrl = new StringBuilder(appIdStr);
        restoreUrl.append("://restore?");
        restoreUrl.append("secsignid=").append(secSignId);
        restoreUrl.append("&restorecode=").append(restorationCode);
        restoreUrl.append("&idserverurl=").append(idServerUrl);

        final Map<String, Object> result = new HashMap<>();
        result.put("appid", appIdStr);
        result.put("idserverurl", idServerUrl);
        result.put("restoreurl", restoreUrl.toString());

        final long t0 = System.currentTimeMillis();
        final BufferedImage qrCode = QrCodeGenerator.createQrCode(restoreUrl.toString());
        // If no QR code is produced or its encoding fails, "qrcodebase64" is left out and the URL
        // entries stay.
        if (qrCode == null) {
            Logger.logError("Could not generate restoration QR code");
        } else {
            try {
                final String qrCodeStr = Base64Encoder.encodeImage(qrCode);
                Logger.logVerbose("Generated and encoded QR code with dimension (" + qrCode.getWidth() + "x"
                        + qrCode.getHeight() + ") in " + (System.currentTimeMillis() - t0) + "ms.");
                result.put("qrcodebase64", qrCodeStr);
            } catch (Exception e) {
                Logger.logException(e, "Could not convert restoration QR code to base64.");
            }
            Logger.logVerbose("Got user restoration information including QR code for SecSign ID '" + secSignId + "'");
        }
        return result;
    }

    /**
     * Gets the information to create a user account in the app.
     *
     * @param secSignId
     *            (must not be null) The SecSign ID.
     * @param email
     *            (can be null) The e-mail address.
     * @param appId
     *            The app ID.
     * @param ds
     *            The database session.
     * @param conn
     *            Db connection to use.
     * @return A map with the entries "appid", "idserverurl", "createurl", "email" and "qrcodebase64".
     * @throws ErrorCodeException
     *             If the SecSign ID already exists or is not valid.
     */
    protected Map<String, Object> getAppCreationQrCode(final String secSignId, final String email, final Long appId,
            AppContext ds, Connection conn) throws ErrorCodeException {

        // When there are no users and no active users at all, the existence check is skipped.
        // Otherwise checkSecSignIdExists runs first, and its 400 for an invalid name propagates.
        boolean noValidUserExists = countSecSignIds(conn) < 1 && countActiveSecSignIds(conn) < 1;

        if (!noValidUserExists) {
            final Map<String, Object> existResult = checkSecSignIdExists(secSignId, ds, conn);
            if (MapValues.isTrue(existResult, "exist")) {
                throw new ErrorCodeException("User '" + secSignId
                        + "' already exist. Cannot get app creation qr code for an existing SecSignID.",
                        409);
            }
        }

        // The name check also runs when the existence check was skipped, so an invalid name ends
        // with 400 in both cases.
        try {
            getAccountService().checkUsername(secSignId, getOriginId(), conn);
        } catch (DatabaseException e) {
            throw new ErrorCodeException(
                    "Cannot create a QR code for user creation because the choosen username is not valid: "
                    + e.getMessage(), 400, e);
        }

        final String idServerUrl = getIdServerUrl(appId, ds, conn);
        final String appIdStr = ds.getServerOptions().getAppId();
        final StringBuilder createUrl = new StringBuilder(appIdStr);
        createUrl.append("://create?");
        createUrl.append("secsignid=").append(secSignId);
        createUrl.append("&idserverurl=").append(idServerUrl);
        // The e-mail part is added only for a non-null address. "email" is put into the map even
        // when it is null.
        if (email != null) {
            createUrl.append("&email=").append(email);
        }

        final Map<String, Object> result = new HashMap<>();
        result.put("appid", appIdStr);
        result.put("idserverurl", idServerUrl);
        // The URL is stored as the StringBuilder itself, not as a String as in the restoration
        // result.
        result.put("createurl", createUrl);
        result.put("email", email);

        final long t0 = System.currentTimeMillis();
        final BufferedImage qrCode = QrCodeGenerator.createQrCode(createUrl.toString());
        if (qrCode == null) {
            Logger.logError("Could not generate in-app creation QR code");
        } else {
            try {
                final String qrCodeStr = Base64Encoder.encodeImage(qrCode);
                Logger.logVerbose("Generated and encoded QR code with dimension (" + qrCode.getWidth() + "x"
                        + qrCode.getHeight() + ") in " + (System.currentTimeMillis() - t0) + "ms.");
                result.put("qrcodebase64", qrCodeStr);
            } catch (Exception e) {
                Logger.logException(e, "Could not convert in-app creation QR code to base64.");
            }
            Logger.logVerbose("Got in-app creation QR code for SecSign ID '" + secSignId + "'");
        }
        return result;
    }

    /**
     * Gets the user with the specified ID.
     *
     * @param userId
     *            Database ID of the requested user.
     * @param ds
     *            The database session.
     * @param conn
     *            The database connection to use.
     * @return The UserId object.
     * @throws ErrorCodeException
     *             on any error.
     */
    protected UserId getUserId(Long userId, AppContext ds, Connection conn) throws ErrorCodeException {
        return loadUserId(userId, true, ds, conn);
    }

    protected UserId loadUserId(Long userId, boolean alsoNotVisible, AppContext ds, Connection conn)
            throws ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getUserIdService().getUserIdStrict(userId, getOriginId(), alsoNotVisible);
    }

    /**
     * Gets the user ID from the "User" parameter or from the SecSign ID in the "SecSignId" parameter.
     *
     * @param errorIfUnset
     *            If true, an exception is thrown if no user ID can be determined.
     * @param ds
     *            The database session.
     * @param conn
     *            The database connection to use.
     * @return The user ID or null.
     * @throws ErrorCodeException
     *             If the SecSign ID is not found or no user ID is set but required.
     */
    protected Long getUserIdFromRequest(boolean errorIfUnset, AppContext ds, Connection conn)
            throws ErrorCodeException {

        Long userIdId = getLongParam("User");

        // "User" wins. "SecSignId" is looked up only when "User" is absent, and an unknown
        // SecSignId is a 404.
        if (userIdId == null) {
            String secSignIdStr = getStringParam("SecSignId");
            if (StringUtils.isNotEmpty(secSignIdStr)) {
                SecSignID secSignIDObject = findSecSignId(secSignIdStr, ds, conn);
                if (secSignIDObject == null) {
                    throw itemNotFoundError("SecSignID", (Object) secSignIdStr);
                }
                userIdId = secSignIDObject.getUserIdId();
            }
        }

        // Missing both parameters is reported as an unknown parameter (400) only when errorIfUnset
        // is true. Otherwise null is returned.
        if (userIdId == null && errorIfUnset) {
            throw unknownParameterError();
        }
        return userIdId;
    }

    /**
     * Gets the map that contains the result of this request.
     *
     * @return The result map of this request.
     */
    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    /**
     * Sets the map that contains the result of this request.
     */
    protected void setResultMap(Map<String, Object> resultMap) {
        this.resultMap = resultMap;
    }

    /**
     * Opens the matching page for this result and the session state.
     *
     * @param conn
     *            Db connection to use.
     * @return The page handler.
     */
    @Override
    protected HtmlTemplatePage createPageResponse(final Connection conn) {
        // ProtectedPageHandler handlers and the login steps (Marker4) get the login router page, as
        // do requests without a session or whose session is not active.
        if (serverSession != null && serverSession.isActive() && !(this instanceof ProtectedPageHandler) && !(this instanceof Marker4)) {
            // A HttpResponse in the result map takes precedence over the page chosen by session
            // type.
            HttpResponse resultObject = findResultObject(resultMap);
            if (null != resultObject) {
                return new TemplateResultPage(this, resultObject);
            } else if (this instanceof BaseWorkflowProtocolResource) {
                return new ConnectedResourcePage(this, conn);
            } else if (serverSession.getType() != 13 && serverSession.getType() != 22) {
                // Session type codes 13 and 22 get the external dashboard, 25 gets the default
                // page, and every other code gets the admin page.
                if (serverSession.getType() == 25) {
                    return new DefaultPage(this, conn);
                }
                return new AdminDashboardPage(this, conn);
            } else {
                return new ExternalDashboardPage(this, conn);
            }
        } else {
            return DashboardLoginRouter.createLoginAction(this, conn);
        }
    }

    /**
     * Tells if the result map contains a result object that is sent directly to the client.
     *
     * @return True if there is a result object else false.
     * @see #getResultObject()
     */
    protected boolean hasResultObject() {
        return findResultObject(resultMap) != null;
    }

    /**
     * Renders the specified list of maps into the template.
     *
     * @param objects
     *            A list of maps that assign template variable names to template values.
     * @param template
     *            The template.
     * @param singletemplate
     *            Flag passed to the renderer.
     * @return The rendered template.
     */
    protected StringBuilder renderList(List<Map<String, Object>> objects, String template, boolean singletemplate) {
        return TemplateRenderer.renderList(this, objects, template, singletemplate);
    }

    /**
     * Renders the rows of a map keyed by row (for example by id) like {@link #renderList(List, String, boolean)};
     * values that are no maps are skipped.
     */
    @SuppressWarnings("unchecked")
    protected StringBuilder renderList(Map<String, Object> rows, String template, boolean singletemplate) {
        List<Map<String, Object>> objects = new ArrayList<>();
        if (rows != null) {
            for (Object row : rows.values()) {
                if (row instanceof Map) {
                    objects.add((Map<String, Object>) row);
                }
            }
        }
        return renderList(objects, template, singletemplate);
    }

    /**
     * Renders the specified map into the template.
     *
     * @param objects
     *            A map that assigns template variable names to template values.
     * @param template
     *            The template.
     * @param renderRest
     *            Flag passed to the renderer.
     * @return The rendered template.
     */
    @SuppressWarnings("unchecked")
    protected StringBuilder renderMap(Map<String, ?> objects, String template, boolean renderRest) {
        return TemplateRenderer.renderMap(this, (Map<String, Object>) objects, template, renderRest);
    }

    public StringBuilder getTemplateBuilder() {
        return buildView();
    }

    /**
     * Builds the HTML view of the result. Resources that render HTML override this or
     * {@link #getTemplateBuilder()}.
     *
     * @return The view or null if this resource has none.
     */
    public StringBuilder buildView() {
        return null;
    }

    public StringBuilder getDefaultTemplate(String defaultTemplate) {
        return getTemplateBuilder();
    }

    public StringBuilder isSecondaryTemplate() {
        return null;
    }

    public boolean isSecondaryTemplateFlag() {
        return false;
    }

    /**
     * Gets the value map as a map of string entries.
     *
     * @param values
     *            Key value pairs as used by templates.
     * @return All values as a string map.
     */
    protected Map<String, String> toStringMap(Map<String, Object> values) {
        return buildTemplateValues((Map<String, String>) null, values);
    }

    /**
     * Gets the value map as a map of string entries.
     *
     * @param values
     *            Key value pairs as used by templates.
     * @param optKeys
     *            (can be null) Keys that get an empty value if they are not in values.
     * @return All values as a string map.
     */
    protected Map<String, String> createPlaceholderMap(Map<String, Object> values) {
        return toStringMap(values);
    }

    protected Map<String, String> toStringMapWithKeys(Map<String, Object> values, String... optKeys) {
        Map<String, String> resMap = toStringMap(values);
        if (optKeys != null) {
            for (String key : optKeys) {
                // Bare keys are wrapped as template markers, so "name" becomes "%name%". Keys must
                // not be empty, because charAt(0) is read. Existing values win over the empty
                // default.
                if (key.charAt(0) != '%') {
                    key = "%" + key + "%";
                }
                resMap.putIfAbsent(key, "");
            }
        }
        return resMap;
    }

    /**
     * Adds the values as template placeholders to the target: each key as "%key%", each value as
     * text, null as empty text.
     *
     * @param target
     *            The map to add to.
     * @param values
     *            (can be null) The values.
     * @return The target.
     */
    protected static Map<String, Object> toTemplateMap(Map<String, Object> target, Map<String, ?> values) {
        if (values != null) {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                Object value = entry.getValue();
                target.put("%" + entry.getKey() + "%", value == null ? "" : String.valueOf(value));
            }
        }
        return target;
    }

    /**
     * Gets the values as template placeholders, as {@link #toTemplateMap(Map, Map)}.
     */
    protected static Map<String, Object> toTemplateMap(Map<String, ?> values) {
        return toTemplateMap(new HashMap<String, Object>(), values);
    }

    /**
     * Adds the entries of a nested status map to the template values of an item.
     *
     * @param params
     *            The template values of the item.
     * @param status
     *            (can be null) The status entries.
     */
    protected void addStatusFields(Map<String, String> params, Map<String, Object> status) {
        if (status != null) {
            buildTemplateValues(params, status);
        }
    }

    /**
     * Adds the entries of a nested map to the template values, as {@link #addStatusFields(Map, Map)}.
     */
    @SuppressWarnings("unchecked")
    protected void addPlaceholderFields(Map<String, String> params, Map<String, ?> values) {
        addStatusFields(params, (Map<String, Object>) values);
    }

    /**
     * Renders the rows of a map keyed by row, as {@link #renderList(Map, String, boolean)}.
     */
    @SuppressWarnings("unchecked")
    protected StringBuilder renderItems(Map<String, ?> rows, String template, boolean singletemplate) {
        return renderList((Map<String, Object>) rows, template, singletemplate);
    }

    /**
     * Renders each map of the list into the item template of the named list.
     */
    protected StringBuilder renderListItems(List<Map<String, Object>> objects, String template, boolean singletemplate) {
        return renderList(objects, template, singletemplate);
    }

    /**
     * Adds the values as string entries to the specified parameters.
     *
     * @param params
     *            (can be null) Existing template values.
     * @param values
     *            Key value pairs as used by templates.
     * @return All values as a string map.
     */
    protected Map<String, String> buildTemplateValues(Map<String, String> params, Map<String, Object> values) {
        return mergeTemplateValues(params, values, getTranslatedText("50012221"));
    }

    /**
     * Adds the values as string entries to the specified parameters.
     *
     * @param params
     *            (can be null) Existing template values.
     * @param values
     *            Key value pairs as used by templates.
     * @param catchAllName
     *            Name passed to the template value conversion.
     * @return All values as a string map.
     */
    protected Map<String, String> mergeTemplateValues(Map<String, String> params, Map<String, Object> values,
            String catchAllName) {
        if (params == null) {
            params = new HashMap<>();
        }
        // If values is null or empty, params is returned without the id links and without
        // conversion.
        if (CollectionUtils.isMapNullOrEmpty(values)) {
            return params;
        }

        // Base path "a/b" and id 7 give "a/b/7" for both "%details_url%" and "%itemresturl%".
        if (values.get("id") != null) {
            final String urlStr = getBasePath() + "/" + values.get("id");
            params.put("%details_url%", urlStr);
            params.put("%itemresturl%", urlStr);
        }

        return DashboardLoginRouter.fillTemplateMap(params, values, catchAllName);
    }

    /**
     * Converts the specified signature configuration to a map.
     *
     * @param report
     *            (must not be null) The signature configuration.
     * @param ds
     *            The database session.
     * @param conn
     *            The connection to use.
     * @return A map of (attribute name, attribute value) pairs.
     * @throws SQLException
     *             If a database operation fails.
     * @throws ErrorCodeException
     *             If a lookup fails.
     * @throws StatusException
     *             If a service fails.
     */
    protected Map<String, Object> signatureConfigToMap(IdPair2 report, AppContext ds, Connection conn)
            throws SQLException, StatusException, ErrorCodeException {
        final Map<String, Object> result = toDataMap((Entity) report);

        // The signing entries are set in every branch, with null values when there is no provider
        // or signing user, so templates find the keys.
        if (report.getRemoteSigProvId() != null) {
            RemoteSigProv spInfo = SecPkiSessionRegistry.getInstance().getRemoteSigProvService().getProv(report.getRemoteSigProvId(),
                    getOrgId());
            result.put("remotesigprovname", spInfo.getName());
        } else {
            result.put("remotesigprovname", null);
        }

        if (report.getSigCertUserIdId() != null) {
            result.put("sigcertusername", getUserName(report.getSigCertUserIdId(), ds, conn));

            // Seal configurations pass TRUE as the third argument of the unit lookup; other
            // configurations pass null.
            Boolean includeDeleted = report instanceof SealConfig ? Boolean.TRUE : null;
            List<SoftSignUnit> unitList = SecPkiSessionRegistry.getInstance().getSoftSignUnitService()
                    .listSoftSignUnitsByStatus(report.getSigCertUserIdId(), getOrgId(), includeDeleted);
            // Only the first unit in the list is shown.
            if (CollectionUtils.sizeOf(unitList) > 0) {
                SoftSignUnit unit = unitList.get(0);
                result.put("signunitholdername", unit.getHolderName());
                result.put("softsignunitid", unit.getId());
            } else {
                result.put("softsignunitid", null);
                result.put("signunitholdername", null);
            }
        } else {
            result.put("sigcertusername", null);
            result.put("softsignunitid", null);
            result.put("signunitholdername", null);
        }

        return result;
    }

    /**
     * Adds the specified prefix to all keys of the specified map.
     *
     * @param keyPrefix
     *            (can be null) The prefix.
     * @param values
     *            (can be null) The values.
     * @return A new map with prefixed keys, or values itself if it is null or the prefix is null or empty.
     */
    protected static Map<String, Object> addPrefix(String keyPrefix, Map<String, Object> values) {
        if (values == null) {
            return values;
        }
        // Without a prefix the same map instance is returned, not a copy. Otherwise a new map is
        // built; prefix "sig_" turns "id" into "sig_id".
        if (keyPrefix == null || keyPrefix.isEmpty()) {
            return values;
        }

        final HashMap<String, Object> resultMap = new HashMap<>();
        values.forEach((key, value) -> resultMap.put(keyPrefix + key, value));
        return resultMap;
    }

    /**
     * Adds the sorting and paging values to the specified template parameters.
     *
     * @param params
     *            The template parameters.
     * @param statValues
     *            The values that contain the paging information.
     * @return The params map.
     */
    protected Map<String, String> addPagingInfo(Map<String, String> params,
            Map<String, Object> statValues) {
        // If statValues is null or empty, fixed defaults are used: no sort keys, count 0,
        // page length 150 and start 0.
        if (CollectionUtils.isMapNullOrEmpty(statValues)) {
            params.put("%meta%", "0");
            params.put("%overallResultCount%", "0");
            params.put("%resultListMaxLen%", "150");
            params.put("%resultListStartIndex%", "0");
            return params;
        }

        // The sort entries come from the request, not from statValues. A missing "sortByColumn" is
        // stored as null.
        params.put("%asc%", String.valueOf(Boolean.parseBoolean(getParameter("sortAsc"))));
        params.put("%sortByColumn%", getParameter("sortByColumn"));

        // Without "overallResultCount", the meta value is the number of entries in statValues, so
        // 3 entries give "%meta%" = "3" while the count shows "0".
        if (statValues.get("overallResultCount") != null) {
            params.put("%meta%", String.valueOf(statValues.get("overallResultCount")));
            params.put("%overallResultCount%", String.valueOf(statValues.get("overallResultCount")));
        } else {
            params.put("%meta%", String.valueOf(statValues.size()));
            params.put("%overallResultCount%", String.valueOf(0));
        }

        if (statValues.get("resultListMaxLen") != null) {
            params.put("%resultListMaxLen%", String.valueOf(statValues.get("resultListMaxLen")));
        } else {
            params.put("%resultListMaxLen%", "150");
        }

        if (statValues.get("resultListStartIndex") != null) {
            params.put("%resultListStartIndex%", String.valueOf(statValues.get("resultListStartIndex")));
        } else {
            params.put("%resultListStartIndex%", "0");
        }
        return params;
    }

    /**
     * Gets the sorted keys of the specified map.
     *
     * @param detailsMap
     *            The map.
     * @param sortedbyKey
     *            (can be null) If not null, the keys are sorted by this key else in natural order.
     * @return List of keys
     */
    protected static List<String> getSortedKeys(Map<String, Object> detailsMap, String sortedbyKey) {
        List<String> sortedKeys = new ArrayList<>(detailsMap.keySet());
        // SortComparator gets the map and the key. Without a key, the keys are sorted in natural
        // String order.
        if (sortedbyKey != null) {
            Collections.sort(sortedKeys, new SortComparator(detailsMap, new String[]{sortedbyKey}));
        } else {
            Collections.sort(sortedKeys);
        }
        return sortedKeys;
    }

    public static Map<String, Object> toDataMap(Entity entity) {
        return toDataMapFiltered(entity, entity.defAttributes(), false, true);
    }

    protected static Map<String, Object> toDataMapOpt(Entity entity, boolean filterDeleted) {
        return toDataMapFiltered(entity, entity.defAttributes(), false, filterDeleted);
    }

    protected static Map<String, Object> toDataMapFiltered(Entity entity, String[] properties,
            boolean ignoreNullEntries, boolean filterDeleted) {

        return EntityMapper.boToMap(entity, properties, ignoreNullEntries, filterDeleted);
    }

    /**
     * Gets the base fields of the specified object.
     *
     * @param obj
     *            (can be null) The object.
     * @return The base fields as a map or an empty map if obj is null.
     */
    protected static Map<String, Object> toBaseMap(Entity obj) {
        return addBaseFields((Map<String, Object>) null, obj);
    }

    /**
     * Adds the base fields of the specified object to the specified map.
     *
     * @param serverBaseMap
     *            (can be null) The map to add to.
     * @param obj
     *            (can be null) The object.
     * @return The map with the base fields.
     */
    protected static Map<String, Object> addBaseFields(Map<String, Object> serverBaseMap, Entity obj) {
        if (serverBaseMap == null) {
            serverBaseMap = new HashMap<>();
        }
        if (obj == null) {
            return serverBaseMap;
        }

        serverBaseMap.put("id", obj.getId());
        serverBaseMap.put("parentid", obj.getParentId());
        serverBaseMap.put("childnr", obj.getChildNr());
        serverBaseMap.put("dotname", obj.getDotName());
        // "name" falls back to getShortName() when getName() is null. The key is set in every case.
        if (obj.getName() != null) {
            serverBaseMap.put("name", obj.getName());
        } else if (obj.getShortName() != null) {
            serverBaseMap.put("name", obj.getShortName());
        } else {
            serverBaseMap.put("name", null);
        }
        serverBaseMap.put("description", obj.getDescription());
        // The creation date and its millisecond value are added only when getCreationDate() is not null;
        // otherwise both keys are absent.
        if (obj.getCreationDate() != null) {
            serverBaseMap.put("datecreated", obj.getCreationDate());
            serverBaseMap.put("timecreated", obj.getCreationDate().getTime());
        }
        return serverBaseMap;
    }

    /**
     * Hands the state of the login session to the client (the result field "state").
     */
    protected void setState(String state) {
        resultMap.put("state", state);
    }

    protected static Map<String, Object> secSignIdToMap(SecSignID obj) {
        Map<String, Object> result = toBaseMap(obj);
        // The id and name from toBaseMap are replaced with obj.getUserName().
        result.put("id", obj.getUserName());
        result.put("name", obj.getUserName());
        result.put("useridid", obj.getUserIdId());
        result.put("lastfrozendate", obj.getLastFreezeDate());
        result.put("lastcanceldate", obj.getLastCancelDate());
        result.put("prioritycode", obj.getPriorityCode());
        result.put("istestaccount", obj.getIsTestAccount());
        // A null getResetPassword() is shown as TRUE.
        if (obj.getResetPassword() != null) {
            result.put("resetpassword", obj.getResetPassword());
        } else {
            result.put("resetpassword", Boolean.TRUE);
        }
        result.put("restorecode", obj.getRestoreCode());
        result.put("resetrestorecode", obj.getResetRestoreCode());
        result.put("dltgraceperioddate", obj.getDltGracePeriodDate());
        result.put("dltgraceperioddura", obj.getDltGracePeriodDura());
        return result;
    }

    protected static Map<String, Object> signUpItemToMap(SignUpItem obj) {
        Map<String, Object> result = toDataMap((Entity) obj);
        result.put("presetValue", obj.getPresetValue());
        result.put("immutable", obj.getImmutable());
        return result;
    }

    /**
     * Adds the basic fields of the authentication session to the specified map.
     *
     * @param userSessionData
     *            (can be null) The map to add to.
     * @param session
     *            (can be null) The authentication session.
     * @return The map with the session fields.
     */
    protected static Map<String, Object> addSessionFields(Map<String, Object> userSessionData, AuthSession2 session) {
        return addAuthSessionFields(userSessionData, session, false);
    }

    /** Same as {@link #addSessionFields(Map, AuthSession2)}. */
    protected static Map<String, Object> addAuthSessionFields(Map<String, Object> userSessionData, AuthSession2 session) {
        return addAuthSessionFields(userSessionData, session, false);
    }

    /** Same as {@link #addAuthSessionFields(Map, AuthSession2, boolean)}. */
    protected static Map<String, Object> addAuthSessionFieldsDetailed(Map<String, Object> userSessionData, AuthSession2 session,
            boolean withExtraDetails) {
        return addAuthSessionFields(userSessionData, session, withExtraDetails);
    }

    /**
     * Adds the fields of the authentication session to the specified map.
     *
     * @param userSessionData
     *            (can be null) The map to add to.
     * @param session
     *            (can be null) The authentication session.
     * @param withExtraDetails
     *            adds dates, addresses, user agent and transaction data if true
     * @return The map with the session fields.
     */
    protected static Map<String, Object> addAuthSessionFields(Map<String, Object> userSessionData, AuthSession2 session,
            boolean withExtraDetails) {

        if (userSessionData == null) {
            userSessionData = new HashMap<>();
        }
        if (session == null) {
            return userSessionData;
        }

        userSessionData.put("secsignid", session.getSecSignId());
        userSessionData.put("servicename", session.getServiceName());
        userSessionData.put("serviceaddress", session.getServiceAddress());
        userSessionData.put("authsessionid", session.getAuthSessionId());
        // The icon is added only when hasTransactionData() is false and isShowAccessPass() is true. A null image gives a null
        // "authsessionicondata".
        if (!session.hasTransactionData() && session.isShowAccessPass()) {
            String sessionImgStr = null;
            byte[] sessionImgData = session.getIconData();
            if (sessionImgData != null) {
                // The bytes returned by Base64Codec.encode are turned into a string as UTF-8.
                sessionImgData = Base64Codec.encode(sessionImgData, false);

                sessionImgStr = new String(sessionImgData, StandardCharsets.UTF_8);
            }
            userSessionData.put("authsessionicondata", sessionImgStr);
        }

        if (withExtraDetails) {
            userSessionData.put("creationdate", session.getCreatedAt());
            // With details, n() and q() must not be null, because getTime() is called on them.
            userSessionData.put("creationtime", session.getCreatedAt().getTime());
            userSessionData.put("authenticationdate", session.getAuthenticatedAt());
            userSessionData.put("expirationdate", session.getExpiryTime());
            userSessionData.put("expirationtime", session.getExpiryTime().getTime());
            userSessionData.put("authsessionstate", (long) session.getState());
            userSessionData.put("statename", MessageNames.getSessionStateName(session.getState()));
            userSessionData.put("loginotp", session.getLoginOtp());
            if (session.getMobileDeviceAddress() != null) {
                userSessionData.put("mobiledeviceaddress", session.getMobileDeviceAddress().getHostAddress());
            } else {
                userSessionData.put("mobiledeviceaddress", null);
            }
            if (session.getBrowserAddress() != null) {
                userSessionData.put("authsessionbrowseraddress", session.getBrowserAddress().getHostAddress());
            } else {
                userSessionData.put("authsessionbrowseraddress", null);
            }
            if (session.getUserAgent() != null) {
                userSessionData.put("authsessionuseragent", session.getUserAgent());
                // If the parser returns "unknown", the raw user agent is shown as browser name.
                String browser = LineReader.getBrowserName(session.getUserAgent());
                if (browser.equals("unknown")) {
                    browser = session.getUserAgent();
                }
                userSessionData.put("authsessionbrowsername", browser);
            } else {
                userSessionData.put("authsessionuseragent", null);
                userSessionData.put("authsessionbrowsername", null);
            }
            TransactionInfo tokenString = session.getTransactionInfo();
            if (tokenString != null) {
                userSessionData.put("transactiontitle", tokenString.getTitle());
                userSessionData.put("transactiondescription", tokenString.getDescription());
                List<String[]> transDetails = tokenString.getDetails();
                if (transDetails != null) {
                    // Each detail array becomes one line through StringUtils.join(transDetail, ": "),
                    // and every line ends with a newline.
                    StringBuilder cleanBuffer = new StringBuilder();
                    for (String[] transDetail : transDetails) {
                        cleanBuffer.append(StringUtils.join(transDetail, ": ")).append("\n");
                    }

                    userSessionData.put("transactiondata", cleanBuffer.toString());
                } else {
                    userSessionData.put("transactiondata", null);
                }

            } else {
                userSessionData.put("transactiontitle", null);
                userSessionData.put("transactiondescription", null);
                userSessionData.put("transactiondata", null);
            }
            userSessionData.put("hastransactiondata", session.hasTransactionData());

            userSessionData.put("authsessiontype", session.getSessionType());
            // Info tags are separated by newlines without a trailing one, so ["a","b"] gives
            // "a\nb". The key is absent when there are no tags.
            if (session.getInfoTags() != null && !session.getInfoTags().isEmpty()) {
                StringBuilder cleanBuffer = new StringBuilder();
                for (int i = 0; i < session.getInfoTags().size(); i++) {
                    if (i != 0) {
                        cleanBuffer.append("\n");
                    }
                    cleanBuffer.append(session.getInfoTags().get(i));
                }
                userSessionData.put("authsessioninfotags", cleanBuffer.toString());
            }
        }

        return userSessionData;
    }

    /**
     * Converts a person to a map.
     *
     * @param obj
     *            (can be null) The person.
     * @param userIdIdentifier
     *            The user ID.
     * @param conn
     *            (can be null) The database connection.
     * @return A map with the person data and a "contact" entry with the contacts as provided by contactToMap.
     */
    protected Map<String, Object> personToMap(Person obj, Long userIdIdentifier, Connection conn) {

        Map<String, Object> result = toBaseMap(obj);

        result.put("useridid", userIdIdentifier);
        // For a null person only the empty base map and "useridid" are returned.
        if (null != obj) {
            result.put("personid", obj.getId());
            result.put("firstname", obj.getFirstName());
            result.put("lastname", obj.getLastName());
            result.put("email", obj.getEmail());
            result.put("nationality", obj.getNationality());
            result.put("birthfamilyname", obj.getBirthFamilyName());
            result.put("birthdate", obj.getBirthDate());
            result.put("birthplace", obj.getBirthPlace());
            result.put("orgname", obj.getOrganizationName());
            result.put("orgunit", obj.getOrganizationUnit());

            boolean hasShippingAddress = false;
            Contact[] contactInfos = obj.getContacts();
            List<Map<String, Object>> contactMaps = new ArrayList<>();

            if (contactInfos != null) {
                for (Contact contactInfo : contactInfos) {
                    contactMaps.add(contactToMap(contactInfo, conn));
                    // "shippingaddress" is true when any contact has type ContactType.SHIPPING_ADDRESS.
                    if (contactInfo.getContactType().equals(ContactType.SHIPPING_ADDRESS)) {
                        hasShippingAddress = true;
                    }
                }
            }

            result.put("contact", contactMaps);
            result.put("shippingaddress", hasShippingAddress);
        }
        return result;
    }

    /**
     * Converts a contact to a map.
     *
     * @param contact
     *            The contact.
     * @param conn
     *            (can be null) Database connection to load the country of the contact.
     * @return A map with the contact data.
     */
    protected Map<String, Object> contactToMap(Contact contact, Connection conn) {
        Map<String, Object> result = toBaseMap(contact);

        result.put("id", contact.getId());
        result.put("contactid", contact.getId());
        result.put("personid", contact.getPersonId());
        result.put("contacttype", contact.getContactType());
        result.put("telephone", contact.getTelephone());
        result.put("co", contact.getCo());
        result.put("address1", contact.getAddress1());
        result.put("address2", contact.getAddress2());
        result.put("zip", contact.getZip());
        result.put("city", contact.getCity());
        result.put("state", contact.getState());
        result.put("countryid", contact.getCountryId());

        // The country is loaded only with a connection, a country ID, and getCountryName() or getCountryCode() missing.
        // The loaded values are also passed to the contact through setCountryCode and setCountryName.
        if (conn != null && contact.getCountryId() != null && (contact.getCountryName() == null || contact.getCountryCode() == null)) {
            // Load the country from the database and store it in the contact object
            CountryBl countryBl = new CountryBl(AppContext.getInstance(), getAuthContext());
            try {
                Country countryObj = countryBl.findById(contact.getCountryId(), conn);
                contact.setCountryCode(countryObj.getCode());
                contact.setCountryName(countryObj.getName());

                result.put("country", countryObj.getCode());
                result.put("countryname", countryObj.getName());
            } catch (Exception e) {
                // A failed lookup is logged, and the two country keys stay absent from the result.
                Logger.logException(e);
            }
        } else {
            result.put("country", contact.getCountryCode());
            result.put("countryname", contact.getCountryName());
        }
        return result;
    }

    /**
     * Converts a mobile device to a map.
     *
     * @param mobileDevice
     *            (must not be null) The mobile device.
     * @return The mobile device as a map.
     */
    protected Map<String, Object> mobileDeviceToMap(MobileDevice mobileDevice) {
        Map<String, Object> mapEntry = toDataMap((Entity) mobileDevice);
        mapEntry.put("devicetype", MobileDeviceType.deviceTypeName(mobileDevice.getType()));
        if (mobileDevice.getLastPushTokenUpdate() != null) {
            // "tokenupdatetime" is given in epoch milliseconds, or null when getLastPushTokenUpdate() is null.
            mapEntry.put("tokenupdatetime", mobileDevice.getLastPushTokenUpdate().getTime());
        } else {
            mapEntry.put("tokenupdatetime", null);
        }
        if (mobileDevice.getDeviceToken() != null) {
            mapEntry.put("devicetokenhex", HexUtil.toHex(mobileDevice.getDeviceToken().getBytes(StandardCharsets.UTF_8)));
        } else {
            mapEntry.put("devicetokenhex", null);
        }

        setActiveFlag(mobileDevice.getBlocked(), mapEntry);
        return mapEntry;
    }

    protected static Map<String, Object> secSignIdUseToMap(SecSignIDUse obj) {
        Map<String, Object> result = toBaseMap(obj);
        result.put("usetypeid", obj.getSecSignIdUseTypeId());
        result.put("servicetype", obj.getServiceType());
        result.put("serviceaddr", obj.getServiceStatedAddr());
        result.put("useragent", obj.getBrowserUserAgent());
        return result;
    }

    protected static Map<String, Object> pinToMap(Pin obj) {
        Map<String, Object> result = toBaseMap(obj);
        result.put("useridid", obj.getUserIdId());
        result.put("name", obj.getExtAccountName());
        // Type 4 is the same code that userIdsToMap handles as a Pin.
        result.put("type", 4L);
        return result;
    }

    /**
     * Converts a sign up configuration to a map. An empty name is replaced by "Default".
     *
     * @param obj
     *            The sign up configuration.
     * @return A map with the configuration and its items.
     */
    protected static Map<String, Object> signUpConfToMap(SignUpConf obj) {
        // This changes the passed object itself, not only the map.
        if (StringUtils.isEmpty(obj.getName())) {
            obj.setName("Default");
        }
        Map<String, Object> result = toDataMap((Entity) obj);
        if (obj.getSignUpItems() != null) {
            List<SignUpItem> items = obj.getSignUpItems();
            // "items" is absent when the list is null or empty.
            if (!items.isEmpty()) {
                List<Map<String, Object>> entityList = new ArrayList<>();
                for (SignUpItem listObj : items) {
                    entityList.add(signUpItemToMap(listObj));
                }
                result.put("items", entityList.toArray());
            }
        }
        return result;
    }

    /**
     * Converts a SoftSignUnit to a map.
     *
     * @param obj
     *            The SoftSignUnit.
     * @param hideCert
     *            if true, the certificate data is not added
     * @return A map with the SoftSignUnit data and its certificate details.
     */
    protected Map<String, Object> softSignUnitToMap(SoftSignUnit obj, boolean hideCert) {
        Map<String, Object> result = toDataMap(obj);

        // A null activation date forces "activationdatetime" to null.
        if (obj.getActivationDate() == null) {
            result.put("activationdatetime", null);
        }

        setActiveFlag(obj.getActive(), result);

        // An unparsable certificate is logged, the certificate keys stay out of the map, and the
        // conversion continues.
        if (obj.getCertificateBytes() != null) {
            try {
                addCertificateFields(new X509CertImpl(obj.getCertificateBytes()), hideCert, result);
            } catch (Exception e) {
                Logger.logException(e, "Cannot parse certificate of signunit '" + obj.getId()
                        + "' of holder '" + obj.getHolderName() + "'");
            }
        }
        result.put("privkeyindb", obj.getPkcs12() != null);

        return result;
    }

    protected Map<String, Object> certProfileToMap(CertProfile obj,
            List<CrtProfExtKeyUsg> extKeyUsageOidStrs) {
        Map<String, Object> dataMap = toDataMap(obj);

        setActiveFlag(obj.getActive(), dataMap);

        // The eku_ flags are set only when a usage list is given. With null or an empty list, none
        // of these keys exist.
        if (null != extKeyUsageOidStrs && !extKeyUsageOidStrs.isEmpty()) {
            boolean hasCaOcspSigningEku = false;
            boolean hasTimestampSigningEku = false;
            boolean hasTrustedListSignEku = false;
            boolean hasTlsServerAuthEku = false;
            boolean hasTlsClientAuthEku = false;
            boolean hasEmailProtEku = false;
            boolean hasIkeEku = false;
            boolean hasMsLogonEku = false;
            boolean hasCodeSigningEku = false;
            boolean hsaDcSignKdcResp = false;
            // Each usage entry sets at most one flag: the first ObjectId it matches, in this
            // order.
            for (CrtProfExtKeyUsg oidEba : extKeyUsageOidStrs) {
                if (Asn1ObjectId.of(Asn1ObjectId.OCSP_SIGNING).toOidString().equals(oidEba.getOid())) {
                    hasCaOcspSigningEku = true;
                } else if (Asn1ObjectId.of(Asn1ObjectId.TIME_STAMPING).toOidString().equals(oidEba.getOid())) {
                    hasTimestampSigningEku = true;
                } else if (Asn1ObjectId.of(Asn1ObjectId.TRUST_LIST_SIGNING).toOidString().equals(oidEba.getOid())) {
                    hasTrustedListSignEku = true;
                } else if (Asn1ObjectId.of(Asn1ObjectId.CLIENT_AUTH).toOidString().equals(oidEba.getOid())) {
                    hasTlsClientAuthEku = true;
                } else if (Asn1ObjectId.of(Asn1ObjectId.SERVER_AUTH).toOidString().equals(oidEba.getOid())) {
                    hasTlsServerAuthEku = true;
                } else if (Asn1ObjectId.of(Asn1ObjectId.EMAIL_PROTECTION).toOidString().equals(oidEba.getOid())) {
                    hasEmailProtEku = true;
                } else if (Asn1ObjectId.of(Asn1ObjectId.IPSEC_IKE).toOidString().equals(oidEba.getOid())) {
                    hasIkeEku = true;
                } else if (Asn1ObjectId.of(Asn1ObjectId.SMARTCARD_LOGON).toOidString().equals(oidEba.getOid())) {
                    hasMsLogonEku = true;
                } else if (Asn1ObjectId.of(Asn1ObjectId.CODE_SIGNING).toOidString().equals(oidEba.getOid())) {
                    hasCodeSigningEku = true;
                } else if (Asn1ObjectId.of(Asn1ObjectId.KDC_AUTH).toOidString().equals(oidEba.getOid())) {
                    hsaDcSignKdcResp = true;
                }
            }
            dataMap.put("eku_ocspsign", hasCaOcspSigningEku);
            dataMap.put("eku_timestampsign", hasTimestampSigningEku);
            dataMap.put("eku_trustedlistsign", hasTrustedListSignEku);
            dataMap.put("eku_tlsserverauth", hasTlsServerAuthEku);
            dataMap.put("eku_tlsclientauth", hasTlsClientAuthEku);
            dataMap.put("eku_emailprot", hasEmailProtEku);
            dataMap.put("eku_ike", hasIkeEku);
            dataMap.put("eku_ms_smartcard_logon", hasMsLogonEku);
            dataMap.put("eku_code_signing", hasCodeSigningEku);
            dataMap.put("eku_sign_kdc_resp", hsaDcSignKdcResp);
        }

        dataMap.put("isdefaultprofile", obj.getReadOnly());
        return dataMap;
    }

    protected static Map<String, Object> smartCardCertProfToMap(SmartCrdCertProf obj) {
        return toDataMap((Entity) obj);
    }

    protected Map<String, Object> smartcardProfileToMap(SmartcardProfile obj) {
        Map<String, Object> mapObj = toDataMap((Entity) obj);
        setActiveFlag(obj.isActive(), mapObj);
        return mapObj;
    }

    /**
     * Converts a registration authority pin letter to a map.
     *
     * @param obj
     *            (can be null) The pin letter.
     * @return A map with the entries regauthpinletterid, regauthpinlettername and regauthpinletterfilename, which are
     *         null if obj is null.
     */
    protected static Map<String, Object> regAuthPinLetterToMap(RegAuthPinLetter obj) {
        Map<String, Object> dataMap = new HashMap<>();
        if (obj == null) {
            dataMap.put("regauthpinletterid", null);
            dataMap.put("regauthpinlettername", null);
            dataMap.put("regauthpinletterfilename", null);
        } else {
            dataMap.put("regauthpinletterid", obj.getId());
            dataMap.put("regauthpinlettername", obj.getName());
            dataMap.put("regauthpinletterfilename", obj.getDocumentName());
        }
        return dataMap;
    }

    /**
     * Converts a remote signature provider to a map.
     *
     * @param item
     *            The remote signature provider.
     * @param ds
     *            The database session.
     * @return The remote signature provider as a map.
     * @throws ErrorCodeException
     *             If the conversion fails.
     */
    protected Map<String, Object> remoteSigProvToMap(RemoteSigProv item, AppContext ds)
            throws ErrorCodeException {
        Map<String, Object> statsMap = SecPkiSessionRegistry.getInstance().getRemoteSignatureStateService().toProviderMap(item);
        setActiveFlag(item.getActive(), statsMap);

        return statsMap;
    }

    protected static Map<String, Object> userCertificateToMap(UserCertificate obj, boolean hideCert,
            Connection conn) throws ErrorCodeException {
        Map<String, Object> result = toDataMap(obj);
        result.put("id", obj.getHashCertificate());
        result.put("softsignunitid", obj.getSoftSignUnitId());

        byte[] certData = obj.getCertificate();

        X509CertImpl cert;
        try {
            cert = new X509CertImpl(certData);
        } catch (Exception ce) {
            throw new ErrorCodeException(
                    "Cannot parse the user certificate to render for the dashboard.", ce);
        }
        cert.setRevocationDate(obj.getRevocationDate());
        addCertificateFields(cert, hideCert, result);

        // All certificate profiles are read on every call, and a read failure fails the whole
        // conversion.
        CertProfileQuery profileDbo = new CertProfileQuery(AppContext.getInstance(), null);
        Map<Long, CertProfile> certProfileMap = new HashMap<>();
        try {
            for (CertProfile nextProfile : profileDbo.loadAll(conn)) {
                certProfileMap.put(nextProfile.getId(), nextProfile);
            }
        } catch (Exception e) {
            throw new ErrorCodeException(
                    "Cannot read the certificate profiles from the database to fill the list of user certificate to render for the dashboard.",
                    e);
        }

        Long certProfileId = obj.getCertProfileId();
        // A missing profile ID, or a profile not in the list, gives "" as the profile name.
        CertProfile certProfile = null == certProfileId ? null : certProfileMap.get(certProfileId);
        result.put("certprofile", null == certProfile ? "" : certProfile.getCertProfileName());

        return result;
    }

    /**
     * Adds the details of the specified certificate to the result map.
     *
     * @param cert
     *            (can be null) The certificate.
     * @param hideCert
     *            if true, the certificate data itself is not added.
     * @param result
     *            the map to store the properties to.
     */
    private static void addCertificateFields(X509CertImpl cert, boolean hideCert, Map<String, Object> result) {
        if (cert == null) {
            return;
        }

        // The serial number is rendered in base 16, so 255 becomes "ff".
        result.put("certserialnumber", cert.getSerialNumber().toString(16));
        if (cert.getSubject() != null) {
            result.put("certsubject", cert.getSubject().getName());
        } else {
            result.put("certsubject", null);
        }

        if (cert.getIssuer() != null) {
            result.put("certissuer", cert.getIssuer().getName());
        } else {
            result.put("certissuer", null);
        }

        result.put("certvalidnotbefore", cert.getNotBefore());
        result.put("certvalidnotafter", cert.getNotAfter());
        Date revocationDate = cert.getRevocationDate();
        result.put("certrevocationdate", revocationDate);

        // Without both validity dates the certificate counts as expired and not valid.
        if (cert.getNotAfter() == null || cert.getNotBefore() == null) {
            result.put("certexpired", Boolean.TRUE);
            result.put("certisvalid", Boolean.FALSE);
        } else {
            Date now = new Date();
            // A revocation date in the future does not count as revoked yet.
            boolean isCertRevoked = revocationDate != null && now.after(revocationDate);
            result.put("certexpired", now.compareTo(cert.getNotAfter()) > 0);
            // Both bounds are exclusive. At the exact instant of getNotAfter() the certificate is neither
            // expired nor valid.
            result.put("certisvalid",
                    (!isCertRevoked && cert.getNotAfter().after(now) && cert.getNotBefore().before(now)));
        }

        // If encoding fails, "certificate" is null, "pemcert" holds the error message and
        // "certstring" may be absent.
        if (!hideCert) {
            try {
                byte[] certBytes = cert.getDerEncoded();
                result.put("certificate", certBytes);
                result.put("certstring", cert.toString());
                result.put("pemcert", CertificateHashUtil.encodeBase64(certBytes));
            } catch (Exception ce1) {
                Logger.logException(ce1);
                result.put("certificate", null);
                result.put("pemcert", ce1.getMessage());
            }
        }

    }

    /**
     * Adds the "active" flag and the status text to a result map.
     *
     * @param withPrefix
     *            (can be null) The active state.
     * @param resultMap
     *            The result map.
     * @return The active state.
     */
    protected boolean setActiveFlag(Boolean withPrefix, Map<String, Object> resultMap) {
        return setFlagStatus(withPrefix, "active", resultMap);
    }

    /**
     * Adds the specified flag and the status text to a result map.
     *
     * @param withPrefix
     *            (can be null) The active state.
     * @param key
     *            the key of the flag in the result map.
     * @param resultMap
     *            The result map.
     * @return The active state.
     */
    protected boolean setFlagStatus(Boolean withPrefix, String key, Map<String, Object> resultMap) {
        // The flag is stored as 1L or 0L, and "statustext" is overwritten with the matching
        // translated text in both cases.
        boolean isActive = BooleanUtils.isExactlyTrue(withPrefix);
        if (isActive) {
            resultMap.put(key, 1L);
            resultMap.put("statustext", getTranslatedText("50010793"));
        } else {
            resultMap.put(key, 0L);
            resultMap.put("statustext", getTranslatedText("50011168"));
        }
        return isActive;
    }

    /**
     * Converts a user group to a map.
     *
     * @param usergroup
     *            The user group.
     * @param conn
     *            Database connection
     * @return The user group with its data processes, data items and member counts.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     */
    protected static Map<String, Object> userGroupToMap(UserGroup usergroup, Connection conn)
            throws SQLException, StatusException {
        Map<String, Object> result = toBaseMap(usergroup);

        Map<DataProcess, ProcessAccess> allowedDataProcesses = usergroup.getDataProcesses();
        Map<String, Object> allowedDataProcessesResultMap = new HashMap<>();
        if (allowedDataProcesses != null) {
            allowedDataProcesses.forEach((process, access) -> {
                Map<String, Object> processAccess = toBaseMap(process);
                processAccess.put("includechildren", access.getInclChildren());
                // Entries are keyed by the ID as a string. The values of the data item map are not
                // used.
                allowedDataProcessesResultMap.put(process.getId().toString(), processAccess);
            }
            );

        }
        result.put("dataprocess", allowedDataProcessesResultMap);

        Map<DataItem, Boolean> dataItemMapping = usergroup.getDataItems();
        Map<String, Object> dataItemList = new HashMap<>();
        if (dataItemMapping != null) {
            for (DataItem item : dataItemMapping.keySet()) {
                Map<String, Object> processAccess = toBaseMap(item);
                dataItemList.put(item.getId().toString(), processAccess);
            }
        }
        result.put("dataitem", dataItemList);

        UserGroupDao2 gasi = ServiceLocator.getInstance(UserGroupDao2.class);
        Long[] userIdList = gasi.getUserIdsOfGroup(usergroup.getId(), conn);
        // Missing lists count as 0, and counts are stored as long.
        result.put("nummembers", userIdList != null ? (long) userIdList.length : 0L);

        GroupAssignmentService ugid = ServiceLocator.getInstance(GroupAssignmentService.class);
        List<?> externalUserList = ugid.listByUserGroup(usergroup.getId(), conn);
        result.put("numextusergroups", externalUserList != null ? (long) externalUserList.size() : 0L);

        return result;
    }

    /**
     * @param group
     *            to be converted
     * @param conn
     *            database connection
     * @return the {@link GenericUserGroup} as a map
     */
    protected static Map<String, Object> genericUserGroupToMap(GenericUserGroup group, Connection conn) {
        Map<String, Object> result = new HashMap<>();
        result.put("id", group.getId());
        result.put("name", group.getName());
        result.put("genusergroupname", group.getName());
        result.put("genusergrouptypeid", group.getGroupTypeId());
        // getGroupTypeId() must not be null, because intValue() is called on it.
        result.put("genusergrouptypename", GenUserGroupTypeDao.typeName(group.getGroupTypeId().intValue()));

        Entity referencedGroup;
        try {
            // A failed lookup of the referenced group is logged and gives a null "referencename".
            // "referenceid" is set either way.
            referencedGroup =
                    ServiceLocator.getInstance(GenericUserGroupBo.class).getBo(group, conn);
        } catch (Exception e) {
            Logger.logWarning("Could not get the referenced local or external usergroup for the generic group "
                    + group.getId());
            referencedGroup = null;
        }
        result.put("referenceid", group.getReferenceId());
        if (referencedGroup != null) {
            result.put("referencename", referencedGroup.getName());
        } else {
            result.put("referencename", null);
        }
        return result;
    }

    /**
     * @param group
     *            to be converted
     * @return the user group template object as a map
     */
    protected static Map<String, Object> groupTemplateToMap(GroupTemplate group) {
        Map<String, Object> result = toBaseMap(group);
        if (group != null) {
            result.put("numofgroups", (long) group.getGenericUserGroupIdsList().size());
            result.put("genericgroupids",
                    String.join(",", group.getGenericUserGroupIdsList().stream().map(Object::toString).collect(Collectors.toList())));
            // IDs are comma-joined, so 3 and 5 give "3,5". Type 1 groups go to "usergroupids",
            // type 2 to "extgroupids", and other types to neither.
            result.put("usergroupids", String.join(",", group.getGenericUserGroups().stream()
                    .filter(g -> g.getGroupTypeId().intValue() == 1).map(GenericUserGroup::getReferenceId)
                    .map(Object::toString).collect(Collectors.toList())));
            result.put("extgroupids", String.join(",", group.getGenericUserGroups().stream()
                    .filter(g -> g.getGroupTypeId().intValue() == 2).map(GenericUserGroup::getReferenceId)
                    .map(Object::toString).collect(Collectors.toList())));
            result.put("groupnames",
                    String.join(",", group.getGenericUserGroups().stream().map(Entity::getName).collect(Collectors.toList())));
        }
        return result;
    }

    /**
     * @param status
     *            the user status to be converted
     * @param ds
     *            database session
     * @param conn
     *            Database connection
     * @param alsoChangedBy
     *            adds also the details of the users who changed and confirmed the status.
     * @return the user status as map
     */
    protected Map<String, Object> userStatusToMap(UserStatus status, AppContext ds, Connection conn, boolean alsoChangedBy) {
        return userStatusToMapWithCache(status, ds, conn, alsoChangedBy, null);
    }

    /**
     * @param status
     *            the user status to be converted
     * @param ds
     *            database session
     * @param conn
     *            Database connection
     * @param alsoChangedBy
     *            adds also the details of the users who changed and confirmed the status.
     * @param cache
     *            (can be null) cache of already loaded user objects.
     * @return the user status as map
     */
    protected Map<String, Object> userStatusToMapWithCache(UserStatus status, AppContext ds, Connection conn, boolean alsoChangedBy,
            Map<Long, Entity> cache) {
        Map<String, Object> result = new HashMap<>();
        Long statusType = status.getUserStatusTypeId();
        result.put("useridid", status.getUserIdId());
        result.put("statustypeid", statusType);
        result.put("statuschangedescr", status.getStatusDescription());
        result.put("statuschangedate", status.getStatusChangeDate());
        result.put("statuschangedby", status.getModifiedBy());
        result.put("statuschangedbyuseridid", status.getModifiedBy());
        result.put("statusconfirmedby", status.getConfirmedBy());
        result.put("statusconfirmedbyuseridid", status.getConfirmedBy());

        String statusText = null;
        if (statusType != null) {
            statusText = UserStatus.getUserStatusAsString(statusType.intValue());
        }
        result.put("statustext", statusText);

        // userIdsToMap adds "changedbyprofile" and "confirmedbyprofile", and with the "status"
        // prefix it writes "statuschangedby" and "statusconfirmedby". This replaces the raw IDs
        // stored under those two keys above.
        if (alsoChangedBy) {
            result.putAll(userIdsToMap(new Long[]{status.getModifiedBy(), status.getConfirmedBy()},
                    new String[]{"changedby", "confirmedby"}, "status", cache, ds, conn));
        }

        return result;
    }

    /**
     * Converts an external LDAP directory to a map.
     *
     * @param obj
     *            The external LDAP directory.
     * @return The directory with its use cases and required user groups.
     */
    protected Map<String, Object> extLdapDirToMap(ExtLdapDir obj) {
        Map<String, Object> dataMap = toDataMap((Entity) obj);

        dataMap.put("uc_secsigncreation", obj.hasUseCase(1));
        dataMap.put("required_usergroup_accountcreation", obj.getRequiredUserGroup(6));
        dataMap.put("uc_checkusergroup_accountcreation", obj.hasUseCase(6));
        dataMap.put("uc_samlloginldap", obj.hasUseCase(9));
        dataMap.put("uc_dashboardlogin", obj.hasUseCase(3));
        dataMap.put("uc_dashboardlogin_usergroup", obj.getRequiredUserGroup(3));
        dataMap.put("uc_restloginldap", obj.hasUseCase(10));
        dataMap.put("uc_restloginldap_usergroup", obj.getRequiredUserGroup(10));
        dataMap.put("uc_getprofiledata", obj.hasUseCase(5));
        dataMap.put("uc_getprofiledata_usergroup", obj.getRequiredUserGroup(5));
        dataMap.put("uc_enrollmentldap", obj.hasUseCase(12));
        dataMap.put("uc_enrollmentldap_usergroup", obj.getRequiredUserGroup(12));
        dataMap.put("uc_ltaaccess", obj.hasUseCase(11));
        dataMap.put("uc_ltaaccess_usergroup", obj.getRequiredUserGroup(11));
        dataMap.put("required_usergroup_remotesig", obj.getRequiredUserGroup(7));
        dataMap.put("uc_checkusergroup_remotesig", obj.hasUseCase(7));
        dataMap.put("required_usergroup_localsig", obj.getRequiredUserGroup(8));
        dataMap.put("uc_checkusergroup_localsig", obj.hasUseCase(8));
        dataMap.put("required_usergroup_docusigndsasig", obj.getRequiredUserGroup(13));
        dataMap.put("uc_checkusergroup_docusigndsasig", obj.hasUseCase(13));
        dataMap.put("uc_signatureportal_signer", obj.hasUseCase(14));
        dataMap.put("uc_signatureportal_signer_usergroup", obj.getRequiredUserGroup(14));

        setActiveFlag(obj.getActive(), dataMap);
        return dataMap;
    }

    protected static Map<String, Object> cryptoAlgToMap(CryptoAlg obj) {
        Map<String, Object> result = toBaseMap(obj);
        result.put("bitlen", obj.getKeyLength());
        result.put("toBeUsedUntil", obj.getToBeUsedUntil());
        result.put("toBeUsedUntilTrSrv", obj.getToBeUsedUntilTrSrv());
        // Months are zero-based, so these are 1 January 1902 and 1 January 9998 in the default
        // time zone.
        GregorianCalendar farAwayBefore = new GregorianCalendar(1902, 0, 1);
        Date farAwayBeforeDate = farAwayBefore.getTime();
        GregorianCalendar farAwayFuture = new GregorianCalendar(9998, 0, 1);
        Date farAwayFutureDate = farAwayFuture.getTime();
        Date evidenceValueUntil = obj.getEvidenceValueUntil();
        // null shows "<undefined>", dates after the upper bound show "R", dates before the lower
        // bound show "-", and all others show the Date itself.
        result.put("evidenceValueUntil", evidenceValueUntil == null ? "<undefined>"
                : (evidenceValueUntil.after(farAwayFutureDate) ? "R"
                : (evidenceValueUntil.before(farAwayBeforeDate) ? "-" : evidenceValueUntil)));
        result.put("oid", obj.getOid());
        result.put("oidstr",
                OidNames.getName(obj.getOid()));
        return result;
    }

    protected static Map<String, Object> samlProvToMap(SamlServiceProv prov) {
        Map<String, Object> result = toBaseMap(prov);
        result.put("issuer", prov.getIssuer());
        result.put("consumerurl", prov.getAssertConsumerUrl());
        result.put("relaystateidp", prov.getRelayStateIdpInit());
        result.put("srcattrname", prov.getNameIdSrcAttrName());
        result.put("audiencerestrict", prov.getAudienceRestrict());
        result.put("authncontext", prov.getAuthnContextClsRef());
        result.put("softkeyid", prov.getSignUnitId());
        result.put("attrfrmttype", prov.getNameIdFormatId());
        return result;
    }

    /**
     * @param obj
     *            the pin policy
     * @param policyType
     *            (can be null) the policy type whose description is used
     * @return the pin policy as Map
     */
    protected static Map<String, Object> pinTanAdminToMap(PinTanAdmin obj, PolicyType policyType) {
        Map<String, Object> result = toBaseMap(obj);
        if (policyType != null) {
            result.put("description", policyType.getDescription());
        }
        result.put("orgid", obj.getOrgId());
        result.put("policytypeid", obj.getPolicyTypeId());
        result.put("accountactivateflag", obj.getAccountActFlag());
        result.put("locklimit", obj.getPinLockLimit());
        result.put("locklimitoverall", obj.getPinLockLimitOver());
        result.put("locklimitkeyexchange", obj.getPinLockLimitKeyE());
        result.put("minaccountlength", obj.getAccountMinLength());
        result.put("maxaccountlength", obj.getAccountMaxLength());
        result.put("minlength", obj.getMinPinLength());
        result.put("maxlength", obj.getMaxPinLength());
        result.put("minnumdigits", obj.getMinNumDigits());
        result.put("minnumlowercase", obj.getMinNumLowerCase());
        result.put("minnumuppercase", obj.getMinNumUpperCase());
        result.put("minnumspecialchar", obj.getMinNumCharacters());
        if (StringUtils.isEmpty(obj.getAllowedCharacters())) {// default value, if no value in DB
            result.put("allowedchars", "!%&/=()?#+-$_<>*@");
        } else {
            result.put("allowedchars", obj.getAllowedCharacters());
        }
        result.put("forbiddenchars", obj.getForbiddenChars());
        result.put("forbidnames", obj.getForbidName());

        result.put("numericpin", obj.getNumericPIN());

        result.put("appkeyprotection", obj.getAppKeyProtectionId());
        result.put("allowkeyprotchange", obj.getAllowKeyProtChange());
        result.put("otplength", obj.getMinPinLength());
        result.put("otpvalidityseconds", obj.getOtpValiditySeconds());
        result.put("otpemailrenewalwys", obj.getOtpEmailRenewAlwys());

        result.put("allowdigits", obj.getAllowDigits());
        result.put("allowlowercase", obj.getAllowLowerCase());
        result.put("allowuppercase", obj.getAllowUpperCase());
        result.put("allowspecialchars", obj.getAllowSpecialChars());
        Long minutes = obj.getPinMaxAgeMinutes();
        if (null != minutes) {
            // Minutes are floored to whole days, so 10080 gives "7" and 1439 gives "0". null gives
            // an empty string.
            long days = minutes / (24 * 60);
            result.put("pinmaxagedays", Long.toString(days));
        } else {
            result.put("pinmaxagedays", "");
        }

        return result;
    }

    /**
     * Adds the profile links and names of the specified users to a new map. Stops at the first user ID that is not
     * found.
     *
     * @param userIds
     *            The user IDs.
     * @param keys
     *            The keys of the users in the result map.
     * @param markupPrefix
     *            (can be null) Prefix of the name keys.
     * @param userIdsMapCache
     *            (can be null) cache of already loaded user objects.
     * @param ds
     *            database session
     * @param conn
     *            Database connection
     * @return The map with the profile links and names.
     */
    protected Map<String, Object> userIdsToMap(Long[] userIds, String[] keys, String markupPrefix,
            Map<Long, Entity> userIdsMapCache, AppContext ds, Connection conn) {
        if (markupPrefix == null) {
            markupPrefix = "";
        }
        Map<String, Object> resultUserIds = new HashMap<>();
        // keys must be at least as long as userIds. Every key pair is first set to null, so
        // templates find the keys even for IDs that fail.
        final int userIdsSize = userIds.length;
        for (int i = 0; i < userIdsSize; ++i) {
            resultUserIds.put(keys[i] + "profile", null);
            resultUserIds.put(markupPrefix + keys[i], null);
            Long userIdId = userIds[i];
            // A null ID keeps its null entries and the loop goes on.
            if (userIdId == null) {
                continue;
            }
            try {
                Entity object = null;
                // The cache is keyed by user ID. For a cached object idType stays -1, so its class
                // alone chooses the branch.
                if (userIdsMapCache != null) {
                    object = userIdsMapCache.get(userIdId);
                }

                int idType = -1;
                UserId userIdObj = null;
                if (object == null) {
                    userIdObj = loadUserId(userIdId, false, ds, conn);
                    if (userIdObj == null) {
                        // An ID that loadUserId cannot find returns at once. The entries for all
                        // later IDs are then missing from the result.
                        return resultUserIds;
                    }
                    idType = userIdObj.getUserIdTypeId().intValue();
                }

                Entity loaded;
                // ID type 17 or a cached SecSignID takes the SecSignID branch; type 4 or a cached
                // Pin takes the Pin branch; all others take the UserId branch.
                if (idType != 17 && !(object instanceof SecSignID)) {
                    if (idType != 4 && !(object instanceof Pin)) {
                        if (object != null) {
                            userIdObj = (UserId) object;
                        }
                        resultUserIds.put(keys[i] + "profile", UserRestResource.buildPath((Object) userIdId));
                        resultUserIds.put(markupPrefix + keys[i], userIdObj.toString());
                        loaded = userIdObj;
                    } else {
                        Pin pin;
                        if (object != null) {
                            pin = (Pin) object;
                        } else {
                            pin = new PinAccountManager(ds, getAuthContext()).findPinByUserIdId(conn, userIdId);
                        }
                        resultUserIds.put(keys[i] + "profile", PinAccountResource.buildPath((Object) pin.getId()));
                        resultUserIds.put(markupPrefix + keys[i], pin.getExtAccountName());
                        loaded = pin;
                    }
                } else {
                    SecSignID secSignId;
                    if (object != null) {
                        secSignId = (SecSignID) object;
                    } else {
                        secSignId = SecPkiSessionRegistry.getInstance().getSecSignIdService().getSecSignIdByUserId(userIdId);
                    }
                    resultUserIds.put(keys[i] + "profile", SecSignIdRestResource.buildPath(secSignId.getUserName()));
                    resultUserIds.put(markupPrefix + keys[i], secSignId.toString());
                    loaded = secSignId;
                }
                // The loaded object is cached for later calls that pass the same map.
                if (userIdsMapCache != null) {
                    userIdsMapCache.put(userIdId, loaded);
                }
            } catch (Exception e) {
                // A failure affects only this entry. It keeps its null values and the next ID is
                // processed.
                Logger.logException(e, "Cannot get UserId for " + keys[i] + " field in user status object.");
            }
        }
        return resultUserIds;
    }

    protected String getUserName(Long userId, AppContext ds, Connection conn) throws SQLException, ErrorCodeException,
            StatusException {
        return SecPkiSessionRegistry.getInstance().getIdProfileLookup().getDisplayName(userId);
    }

    /**
     * Gets the result object that is sent directly to the client.
     *
     * @return The result object or null if there is none.
     */
    public HttpResponse getResultObject() {
        return findResultObject(resultMap);
    }

    /**
     * Finds the result object in the specified values.
     *
     * @param values
     *            The values.
     * @return The first value that is a result object or null.
     */
    protected static HttpResponse findResultObject(Map<String, Object> values) {
        // This returns the first HttpResponse in map iteration order. With a HashMap and several
        // documents, which one comes first is not defined.
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof HttpResponse) {
                return (HttpResponse) e.getValue();
            }
        }
        return null;
    }

    /**
     * Validates the specified URL to use after login. A full URL must start with the server base URL, other values are
     * treated as paths and must correspond to an existing REST request.
     *
     * @param siteName
     *            The URL or path.
     * @return The validated URL or path.
     * @throws ErrorCodeException
     *             If the location is invalid.
     */
    protected String validateRedirectUrl(String siteName) throws ErrorCodeException {
        // When CrlUrl.isAbsoluteUrl(siteName) holds, the value must begin with the server base URL, or a 400
        // follows. Other values first pass through StringUtils.prependIfMissing(siteName, "/").
        if (CrlUrl.isAbsoluteUrl(siteName)) {
            if (!siteName.startsWith(getServerBaseUrl())) {
                throw new ErrorCodeException("Cannot set '" + siteName
                        + "' as url after login. "
                        + "It is a valid url but does not start with the server "
                        + "base url '" + getServerBaseUrl() + "'.", 400);
            }
        } else {
            siteName = StringUtils.prependIfMissing(siteName, "/");
        }

        try {
            // Either way the value must resolve through RestRequestFactory.findRestClassName. A null result or a
            // ClassNotFoundException gives 400.
            if (RestRequestFactory.findRestClassName(siteName) == null) {
                throw new ErrorCodeException("Cannot set '" + siteName
                        + "' as url after login. " + siteName + " was not found.", 400);
            }
        } catch (ClassNotFoundException cnfe) {
            throw new ErrorCodeException("Cannot set '" + siteName
                    + "' as url after login. " + cnfe.getMessage(), 400, cnfe);
        }

        return siteName;
    }

    /**
     * Validates the external person data of the specified type.
     *
     * @param userId
     *            The user ID.
     * @param checkFlag
     *            The ID of the person data type.
     * @param dataProcessNames
     *            (can be null) The values to validate.
     * @param ds
     *            The database session.
     * @param conn
     *            The database connection
     * @return The person data type.
     * @throws ErrorCodeException
     *             If the type is unknown or the validation fails.
     * @throws SQLException
     *             If a database operation fails.
     * @throws StatusException
     *             If a service fails.
     */
    protected PersonDataType validatePersonData(Long userId, int checkFlag, final String[] dataProcessNames, AppContext ds,
            Connection conn) throws ErrorCodeException, SQLException, StatusException {

        PersonDataTypeDao pdtd = new PersonDataTypeDao(ds, getAuthContext());
        PersonDataType fkeyTable = pdtd.findById(Long.valueOf(checkFlag), conn);

        if (fkeyTable == null) {
            throw new ErrorCodeException("Unknown ext person data type '" + checkFlag + "'.",
                    400);
        }

        // Values are checked one by one. The first failing value throws, and later ones are not
        // checked. When ArrayCopier.isNotEmpty is false, nothing is checked.
        if (ArrayCopier.isNotEmpty(dataProcessNames)) {
            for (String linkName : dataProcessNames) {
                checkPersonDataValue(userId, fkeyTable, linkName, ds, conn);
            }
        }

        return fkeyTable;
    }

    /**
     * As {@link #validatePersonData(Long, int, String[], AppContext, Connection)}, for one value of a type already
     * loaded.
     */
    protected PersonDataType validatePersonData(Long userId, PersonDataType type, final String value, AppContext ds,
            Connection conn) throws ErrorCodeException, SQLException, StatusException {
        if (type == null) {
            throw new ErrorCodeException("Unknown ext person data type.", 400);
        }
        return validatePersonData(userId, type.getId().intValue(), value == null ? null : new String[] { value }, ds, conn);
    }

    /**
     * Validates a value of the external person data.
     *
     * @param identityStatementIdId
     *            The user ID.
     * @param fkey
     *            The person data type.
     * @param dataProcessName
     *            The value to validate.
     * @param ds
     *            The database session.
     * @param conn
     *            The database connection to use.
     * @throws ErrorCodeException
     *             If the validation fails.
     */
    protected void checkPersonDataValue(Long identityStatementIdId, PersonDataType fkey, String dataProcessName,
            AppContext ds, Connection conn) throws ErrorCodeException {
        final PersonDataTypeDao dataTypeDao = new PersonDataTypeDao(ds,
                getAuthContext());
        try {
            IdProfileLookup idProfileLookup = SecPkiSessionRegistry.getInstance().getIdProfileLookup();
            dataTypeDao.validateTypeValue(identityStatementIdId, fkey, dataProcessName, getOriginId(), idProfileLookup::findIdProfile, conn);
        } catch (StatusException ai) {
            throw new ErrorCodeException("Could not validate the external person data: " + ai.getMessage(),
                    400, ai);
        }
    }

    protected static void checkPkiResponse(SecPKIResponse response) throws ErrorCodeException {
        // Any non-zero status code becomes a 400 carrying the response's own message.
        if (response.getStatusCode() != 0) {
            throw new ErrorCodeException(response.getStatusMsg(), 400);
        }
    }

    /**
     * Checks the specified user ID.
     *
     * @param target
     *            The user ID to check.
     * @throws ErrorCodeException
     *             if the check fails.
     */
    protected void checkUserId(UserId target) throws ErrorCodeException {
        SecPkiSessionRegistry.getInstance().getUserIdService().checkUserOrg(target, getOriginId());
    }

    /**
     * Loads the list templates for the specified name and fills in the result map.
     *
     * @param templateName
     *            The name of the list.
     * @return The filled template.
     */
    protected StringBuilder loadTemplateList(final String templateName) {
        StringBuilder template = loadTemplate("pattern/pattern_" + templateName + "_list.html");

        template.append(loadTemplate("pattern/pattern_listview_start.html"));
        template.append(loadTemplate("pattern/pattern_" + templateName + "_listhead.html"));
        // The empty-list block is added only when the result map has no entries. The markers are
        // then filled from the result map.
        if (resultMap.isEmpty()) {
            template.append(loadTemplate("pattern/pattern_listview_empty.html"));
        }

        StringUtils.replacePlaceholders(template, toStringMap(resultMap));

        return template;
    }

    /**
     * Gets the translated text for the specified id in the language of the request.
     *
     * @param id
     *            The resource id.
     * @return The translated value.
     */
    protected String getTranslatedText(final String id) {
        return translateText(id, getLanguage());
    }

    /**
     * Gets the translated text for the specified id.
     *
     * @param id
     *            The resource id.
     * @param language
     *            The language to use.
     * @return The translated value.
     */
    protected String translateText(final String id, String language) {
        return translateTextWithContext(id, null, language, true);
    }

    /**
     * Gets the translated text for the specified id in the language of the request.
     *
     * @param id
     *            The resource id.
     * @param params
     *            (can be null) Template values.
     * @return The translated value.
     */
    protected String translateTextWithParams(final String id, Map<String, String> params) {
        return translateTextWithContext(id, params, getLanguage(), true);
    }

    /**
     * Gets the translated text for the specified id.
     *
     * @param id
     *            The resource id.
     * @param params
     *            (can be null) Template values.
     * @param language
     *            The language to use.
     * @param ignoreOther
     *            Flag passed to the translation.
     * @return The translated value.
     */
    protected String translateTextWithContext(final String id, Map<String, String> params, String language,
            boolean ignoreOther) {
        return AppContext.getInstance().getOrgTheme(getOriginId()).translate(id, params, language, ignoreOther);
    }

    /**
     * Translates the specified template to the language of the request.
     *
     * @param template
     *            The template.
     * @return The translated template.
     */
    protected StringBuilder translateTemplate(StringBuilder template) {
        AppContext ds = AppContext.getInstance();
        return ds.getOrgTheme(getOriginId()).translateTemplate(template, getLanguage());
    }

    @Override
    public String getName() {
        return getFullPath();
    }

    @Override
    public String getTitle() {
        return getSimpleClassName();
    }

    /**
     * Gets the simple name of this class.
     *
     * @return The simple class name.
     */
    public final String getSimpleClassName() {
        return getClass().getSimpleName();
    }

    /**
     * Gets the basic path of this request without any parameter. It is derived from the class name.
     *
     * @return The base path.
     * @see #getFullPath()
     */
    public final String getBasePath() {
        return getCanonicalPath(getClass());
    }

    /** The path a token issued by this resource carries in its issuer: the base path. */
    protected String getTokenAudience() {
        return getBasePath();
    }

    protected String getCanonicalPath(Class<? extends RestRequestHandler> clazz) {
        String packageName = RestRequestFactory.getRestClassName(clazz);
        packageName = StringUtils.removePrefix(packageName, "welroren.secsignid");
        // Dots become slashes after StringUtils.removePrefix, so "a.b.Foo" becomes "a/b/Foo".
        packageName = packageName.replace('.', '/');
        return packageName;
    }

    /**
     * Gets the path of the resource this request addresses; by default the base path.
     */
    public String getResourcePath(AppContext ds, Connection conn) {
        return getBasePath();
    }

    /**
     * Gets the full path of this request: the base path followed by the parameters, each separated by "/".
     *
     * @return The full path of this REST request.
     */
    public final String getFullPath() {
        StringBuilder fullPath = new StringBuilder(getBasePath());
        // Base "x/Foo" with parameters "5" and "edit" gives "x/Foo/5/edit". Without parameters it
        // is the base path.
        for (String param : params.getPathParams()) {
            fullPath.append("/").append(param);
        }
        return fullPath.toString();
    }

    /**
     * Gets the URL address where the user is redirected to.
     *
     * @param ds
     *            The database session.
     * @param conn
     *            Db connection to use.
     * @return The URL returned by computeRedirectUrl().
     */
    public String getRedirectUrl(AppContext ds, Connection conn) {
        return computeRedirectUrl(ds, conn);
    }

    /**
     * Gets the URL address where the user is redirected to: the base path if the user has the right for a "List"
     * data process of this request, else "/".
     *
     * @param ds
     *            The database session.
     * @param conn
     *            Db connection to use.
     * @return The base path or "/".
     */
    protected final String computeRedirectUrl(AppContext ds, Connection conn) {
        if (hasParamsFlag()) {
            final String requestName = getClass().getCanonicalName();
            String requestBaseName = "";

            // Some request classes map to the class whose rights apply: ServerSchedule and
            // ServerOrgSchedule to Schedule, SoftKey to SoftSignUnit, and SPSignerPattern to
            // SPWorkflowStepSignerPattern.
            if (requestName.endsWith("ServerSchedule") || requestName.endsWith("ServerOrgSchedule")) {
                requestBaseName = requestName.replace("ServerSchedule", "Schedule")
                        .replace("ServerOrgSchedule", "Schedule");
            } else if (requestName.endsWith("SoftKey")) {
                requestBaseName = requestName.replace("SoftKey", "SoftSignUnit");
            } else if (requestName.endsWith("SPSignerPattern")) {
                requestBaseName = requestName.replace("SPSignerPattern", "SPWorkflowStepSignerPattern");
            } else {
                requestBaseName = requestName;
            }

            String[] allChildren = ActionRegistry.findRights(requestBaseName, ds, conn);

            if (allChildren == null || allChildren.length < 1) {
                Logger.logWarning("Did not find any data process rights for prefix '"
                        + requestBaseName + "'.");

            } else if (serverSession != null) {
                for (String child : allChildren) {
                    // "List" must occur at or after the base name length plus one. With base
                    // "p.Foo" (length 5), the right "p.Foo.List" matches at index 6.
                    if (child.indexOf("List", requestBaseName.length() + 1) <= -1) {
                        continue;
                    }
                    // The first permitted List right returns the base path of this class, not of
                    // the mapped name.
                    if (serverSession.isAllowed(child, ds, conn)) {
                        return getBasePath();
                    }
                }
            }
        }

        // Without the params flag, without matching rights or without a session, the user goes to
        // "/".
        return "/";
    }

    protected boolean hasParamsFlag() {
        return params.hasPathParams();
    }

    /**
     * Tells if the content type of this request is JSON.
     *
     * @return True if the content type is "application/json".
     */
    protected boolean isJsonRequest2() {
        // The match is exact, ignoring case, so a value with a suffix such as "; charset=utf-8"
        // does not count.
        return "application/json".equalsIgnoreCase(getRequest().getContentType());
    }

    protected Optional<Object> getOptionalParamValue(String key) {
        return params.getOptional(key);
    }

    protected int getParamCount() {
        return params.getPathParamCount();
    }

    /**
     * Gets the parameter with the specified index.
     *
     * @param paramIndex
     *            The zero-based index in the parameter list.
     * @return The parameter value.
     */
    public String getParam(int paramIndex) {
        return params.getPathParam(paramIndex);
    }

    protected boolean hasParam(int i) {
        return StringUtils.contains(getParam(i), ',');
    }

    /**
     * Splits the parameter with the specified index at commas.
     *
     * @param paramIndex
     *            The index of the parameter.
     * @return The values of the parameter.
     */
    protected String[] getParamArray(int paramIndex) {
        return StringUtils.split(getParam(paramIndex), ',');
    }

    /**
     * Gets the comma separated IDs of the parameter with the specified index.
     *
     * @param paramIndex
     *            The index of the parameter.
     * @return The IDs.
     */
    protected Long[] getParamLongArray(int paramIndex) {
        return ArrayCopier.toLongArray(getParamArray(paramIndex));
    }

    protected Long getParamLong(int paramIndex) {
        return params.getPathParamLong(paramIndex);
    }

    protected Integer getParamInt(int pindex) {
        return params.getPathParamInt(pindex);
    }

    protected Long getLongParam(String key) {
        return params.getLong(key);
    }

    protected Integer getIntParam(String key) {
        return params.getInt(key);
    }

    protected String getStringParam(String key) {
        return params.getString(key);
    }

    /**
     * The first non-empty request value of the given names.
     */
    protected String getStringParam(String... keys) {
        return getParameter(keys);
    }

    /**
     * The path parameter with the given index as a number, like getParamLong.
     */
    protected Long getLongParam(int paramIndex) {
        return getParamLong(paramIndex);
    }

    protected boolean hasAnyParam(final String... keys) {
        return params.hasAny(keys);
    }

    protected List<String> getStringList(String key) {
        return MapValues.getStringList(getParameters(), key);
    }

    protected List<Long> getLongList(String key) {
        return MapValues.getLongList(getParameters(), key);
    }

    /**
     * Gets the list of posted objects.
     *
     * @return The posted objects or an empty list if nothing was posted.
     */
    protected List<Map<String, Object>> getPostedList() {
        // Without posted values an immutable empty list is returned, so callers must not add to
        // it.
        final PostedValues values = getRequest().getPostedValues();
        if (values != null) {
            return values.getObjects();
        }
        return Collections.emptyList();
    }

    protected Long getLongValue(final String... keys) {
        return MapValues.getLong(getParameters(), keys);
    }

    /** The comma separated IDs of the path parameter with the given index, like getParamLongArray. */
    protected Long[] getLongValue(int paramIndex) {
        return getParamLongArray(paramIndex);
    }

    protected Integer getIntValue(final String... keys) {
        return MapValues.getInteger(getParameters(), keys);
    }

    protected Boolean getBoolValue(final String... keys) {
        return MapValues.getBooleanOrNull(getParameters(), keys);
    }

    protected static Long getLongFromMap(final String key, Map<String, Object> m) {
        return MapValues.getLong(m, new String[]{key});
    }

    protected static Integer getIntFromMap(final String key, Map<String, Object> m) {
        return MapValues.getInteger(m, key);
    }

    @NotNull
    protected static Boolean getBoolFromMap(final String key, Map<String, Object> m) {
        return MapValues.getBoolean(m, key);
    }

    protected Long getStartIndex() throws ErrorCodeException {
        String str = getParameter("resultListStartIndex");
        // An unparsable value is a 400. When the value is absent, HTML requests start at 0 and
        // other requests get null.
        if (null != str) {
            try {
                return Long.valueOf(str);
            } catch (NumberFormatException e) {
                throw new ErrorCodeException(
                        "Could not parse the specified resultListStartIndex integer to filter list: " + e.getMessage(),
                        400, e);
            }
        } else if (isHtml()) {
            return 0L;
        }
        return null;
    }

    protected Long getMaxLength() throws ErrorCodeException {
        String str = getParameter("resultListMaxLen");
        if (null != str) {
            try {
                return Long.valueOf(str);
            } catch (NumberFormatException e) {
                throw new ErrorCodeException(
                        "Could not parse the specified resultListMaxLen integer to filter list: " + e.getMessage(),
                        400, e);
            }
        } else if (isHtml()) {
            // When the maximum length is absent, HTML requests use defaultResultListMaxLen and
            // other requests get null.
            return defaultResultListMaxLen;
        }
        return null;
    }

    protected boolean getSortAsc(boolean defaultValue) {
        String sortValue = getParameter("sortAsc");
        if (null == sortValue) {
            return defaultValue;
        }
        return Boolean.parseBoolean(sortValue);
    }

    protected String getSortByColumn(String defaultValue) {
        String columnValue = getParameter("sortByColumn");
        if (null == columnValue) {
            return defaultValue;
        }
        // Surrounding whitespace is removed; the default is returned untrimmed.
        return columnValue.trim();
    }

    /**
     * Gets the phone number with the specified name from the request values.
     *
     * @param paramName
     *            The name of the phone number.
     * @return The phone number or null if there is none.
     */
    @Nullable
    protected PhoneNumber getPhoneNumber(String paramName) {
        return findPhoneNumber(Collections.singletonList(paramName), getParameters());
    }

    /**
     * Gets the phone number with the specified name from the specified values.
     *
     * @param paramName
     *            The name of the phone number.
     * @param items
     *            The values.
     * @return The phone number or null if there is none.
     */
    @Nullable
    protected static PhoneNumber getPhoneNumber(String paramName, Map<String, Object> items) {
        return PhoneNumber.find(items, Collections.singletonList(paramName));
    }

    /**
     * Gets the phone number with one of the specified names from the specified values.
     *
     * @param paramName
     *            The names of the phone number.
     * @param items
     *            The values.
     * @return The phone number or null if there is none.
     */
    @Nullable
    protected static PhoneNumber findPhoneNumber(List<String> paramName, Map<String, Object> items) {
        return PhoneNumber.find(items, paramName);
    }

    /**
     * Parses the specified date string.
     *
     * @param stringDate
     *            The date string.
     * @return The date.
     * @throws ParseException
     *             If the string cannot be parsed.
     */
    protected static Date parseDate(final String stringDate) throws ParseException {
        return DateUtils.parseDate(stringDate);
    }

    /**
     * Parses an int value. If the string is not an integer, it is parsed as a double and truncated.
     *
     * @param dbtime
     *            the value as string.
     * @return the converted int value
     */
    protected static int parseInt(String dbtime) {
        try {
            // Non-integer input is truncated toward zero: "12.9" gives 12 and "-3.7" gives -3.
            // Values beyond the int range clamp, so "1e12" gives 2147483647. Non-numeric input
            // still throws NumberFormatException, and null throws NullPointerException from
            // Double.valueOf.
            return Integer.parseInt(dbtime);
        } catch (NumberFormatException nfex) {
            return Double.valueOf(dbtime).intValue();
        }
    }

    /**
     * Parses a long value. If the string is not an integer, it is parsed as a double and truncated.
     *
     * @param dbtime
     *            the value as string.
     * @return the converted value
     */
    protected static long parseLong(String dbtime) {
        try {
            // This uses the same fallback as parseInt, clamped to the long range; "1.5e3" gives
            // 1500.
            return Long.parseLong(dbtime);
        } catch (NumberFormatException nfex) {
            return Double.valueOf(dbtime).longValue();
        }
    }

    /**
     * Gets the remote signature provider ID or the user ID of the SoftSignUnit from the parameter
     * "remotesigprovorsoftsignunitid", which starts with "remote-" or "local-".
     *
     * @param keyName
     *            not used.
     * @param conn
     *            Database connection
     * @return A map with the keys "remotesigprovid" and "sigCertUserIdId", which are null if not set.
     * @throws ErrorCodeException
     *             If the parameter has an illegal prefix.
     * @throws NumberFormatException
     *             If the ID is not a number.
     */
    protected Map<String, Long> getRemoteSigProvParams(String keyName, Connection conn) throws ErrorCodeException, NumberFormatException, SQLException,
            StatusException {

        Map<String, Long> entityIdMap = new HashMap<>();
        entityIdMap.put("remotesigprovid", null);
        entityIdMap.put("sigCertUserIdId", null);

        String id = getParameter("remotesigprovorsoftsignunitid");
        // Both keys are always present. When StringUtils.isEmpty(id) holds, they are returned with null
        // values.
        if (StringUtils.isEmpty(id)) {
            return entityIdMap;
        }

        // The prefixes are 7 and 6 characters long. "remote-12" gives provider 12, and "local-7"
        // looks up SoftSignUnit 7 and stores its getUserIdId(). A non-numeric rest throws
        // NumberFormatException.
        if (id.startsWith("remote-")) {
            entityIdMap.put("remotesigprovid",
                    Long.valueOf(id.substring(7)));
            Logger.logDebug("Setting the remote signature provider with ID " + id + " to seal workflow protocols and documents.");
        } else if (id.startsWith("local-")) {

            Long sigUnitId = Long.valueOf(id.substring(6));
            Long sigCertUserIdId = SecPkiSessionRegistry.getInstance().getSoftSignUnitService().getSoftSignUnit(sigUnitId, getOrgId()).getUserIdId();
            entityIdMap.put("sigCertUserIdId", sigCertUserIdId);
            Logger.logDebug("Setting the UserID " + sigCertUserIdId + " of the SoftSignUnit " + id + " for sealing.");
        } else {
            throw new ErrorCodeException(
                    "Illegal remote signature provider or SoftSignUnit ID " + id, 400);
        }

        return entityIdMap;
    }

    protected void applyShadowAccountSettings(AppContext ds, Connection conn) throws StatusException, SQLException, ErrorCodeException {
        Long orgIdId = getOrgId();

        // All shadow account handling depends on ds.b().f(). The anonymization at the end does not
        // depend on it.
        if (ds.getLicence().isSignMeLicensed()) {

            WorkflowConf workflowConfig = loadWorkflowConf(orgIdId, ds, conn);

            // Each flag is the parsed parameter value. It is false
            // when the parameter is absent.
            boolean shadowAccountForExternalUser =
                    Boolean.parseBoolean(getParameter("signme_shadowaccounts_externaluser"));
            boolean shadowAccountForInternalUser =
                    Boolean.parseBoolean(getParameter("signme_shadowaccounts_internaluser"));

            // Providers are probed only when at least one flag is true and a flag differs from the
            // stored configuration: useShadowAccountForInternal() for internal users, useShadowAccountForExternal() for external users.
            if ((shadowAccountForExternalUser || shadowAccountForInternalUser)) {

                if ((workflowConfig.useShadowAccountForInternal() != shadowAccountForInternalUser)
                        || (workflowConfig.useShadowAccountForExternal() != shadowAccountForExternalUser)) {

                    // Check that the configured remote signature providers support shadow accounts.
                    List<RemoteSigProv> providerList = SecPkiSessionRegistry.getInstance().getRemoteSigProvService().listProvsForTypes(new int[]{1, 2}, true, orgIdId);

                    // With no provider of the listed types, the method returns here. The deletion,
                    // storage and anonymization steps below are skipped as well.
                    if (providerList.isEmpty()) {
                        return;
                    }

                    // A fixed sample identity is used only for the probe call. Its mail domain
                    // follows the host of the server base URL.
                    final SignMePersonData signerData = new SignMePersonData();
                    signerData.setFirstName("John");
                    signerData.setLastName("Doe");
                    signerData.setDateOfBirth("1.1.1970");
                    // the host of the server base url is used as mail domain
                    signerData.setEmail("mail@" + CrlUrl.hostOfValidUrl(getServerBaseUrl()));
                    signerData.setPhoneNumber("+49 123456789");

                    for (final RemoteSigProv sigProv : providerList) {
                        final SignMeIdentityVerifier verifier = new SignMeIdentityVerifier(
                                sigProv.getEnvironment(), sigProv.getOrgId(), sigProv.getLoginName(),
                                sigProv.getApiKey(), sigProv.getApiSecret(), sigProv.getClientId(),
                                sigProv.getClientSecret(), Objects.toString(sigProv.getIdentityVerificationType(), null));
                        verifier.setPerson(signerData);

                        String processId = getServerBaseUrl();
                        try {
                            verifier.startShadowVerification(SigProcessNames.of(processId), conn);
                        } catch (final SignMeException e) {
                            // Only this provider error code aborts, with status 499. Any other
                            // SignMeException is ignored and the next provider is tried.
                            if ("E001.000.01/040001".equals(e.getErrorCode())) {
                                throw new ErrorCodeException(
                                        "Cannot use settings for shadow accounts. Remote signature provider does not support shadow accounts.", 499, e);
                            }
                        }
                    }
                }
            }

            // Preparing the deletion needs the parameter to be sent and a switch from useShadowAccountForInternal() true to
            // false. An absent parameter never triggers it.
            boolean prepareDeleteForInternal = false;
            if (hasParam("signme_shadowaccounts_internaluser")) {
                prepareDeleteForInternal = workflowConfig.useShadowAccountForInternal() && !shadowAccountForInternalUser;
            }

            boolean prepareDeleteForExternal = false;
            if (hasParam("signme_shadowaccounts_externaluser")) {
                prepareDeleteForExternal = workflowConfig.useShadowAccountForExternal() && !shadowAccountForExternalUser;
            }

            // The store flag is the negated parameter value. Storing takes precedence over
            // preparing the external deletion.
            boolean storeShadowAccount = false;
            if (hasParam("store_remotesigprov_account_externaluser")) {
                storeShadowAccount = !(Boolean.parseBoolean(getParameter("store_remotesigprov_account_externaluser")));
            }

            RemSigProvAccntManager shadowManager = new RemSigProvAccntManager(ds, getAuthContext());
            if (prepareDeleteForInternal) {
                shadowManager.deleteInternalShadowAccounts(orgIdId, conn);
            }

            if (storeShadowAccount) {
                shadowManager.deleteExternalAccountsForOrg(orgIdId, conn);
            } else if (prepareDeleteForExternal) {
                shadowManager.deleteExternalShadowAccounts(orgIdId, conn);
            }
        }

        // Anonymization runs only when "anonymize_externaluser" is sent and parses as true.
        if (hasParam("anonymize_externaluser")) {
            boolean delete = Boolean.parseBoolean(getParameter("anonymize_externaluser"));
            if (delete) {
                ExternalUserService service = new ExternalUserService(ds, getAuthContext());
                service.deleteUserData(orgIdId, conn);
            }
        }
    }

    protected void checkFirstOrgUser(AppContext ds, Connection conn) throws ErrorCodeException {
        // A missing session is rejected without an explicit status. A user of another org gets
        // 403.
        if (serverSession == null) {
            throw new ErrorCodeException(
                    "This action is only allowed for logged in users of the first org, but there is no session.");
        }
        if (!ds.isFirstOrg(getOrgId(), conn)) {
            throw new ErrorCodeException("User '" + serverSession.getUserName()
                    + "' has orgId '" + getOrgId()
                    + "' but only users of the first org are allowed to do this action.", 403);
        }
    }

    protected boolean hasPermissionName(String group, List<TenantRole> organizations, AppContext ds)
            throws ErrorCodeException, SQLException, StatusException {

        return SecPkiSessionRegistry.getInstance().getDataAccessChecker().checkDataProcessRight(group, organizations);
    }

    protected boolean checkRoleAccess(String right, List<TenantRole> roles, AppContext ds)
            throws ErrorCodeException, SQLException, StatusException {
        return hasPermissionName(right, roles, ds);
    }

    protected boolean checkWorkflowRights(String right, List<TenantRole> roles, AppContext ds)
            throws ErrorCodeException, SQLException, StatusException {
        return hasPermissionName(right, roles, ds);
    }

    /** Same as {@link #checkWorkflowRights(String, List, AppContext)}. */
    protected boolean isAllowed(String right, List<TenantRole> roles, AppContext ds)
            throws ErrorCodeException, SQLException, StatusException {
        return hasPermissionName(right, roles, ds);
    }

    protected SecSignID getSecSignIdForUser(Long userId, AppContext ds, Connection conn) throws SQLException, ErrorCodeException {
        return SecPkiSessionRegistry.getInstance().getSecSignIdService().getSecSignIdForUser(userId, getOrgId());
    }

    /**
     * Like {@link #findSecSignId(String, AppContext, Connection)}, but a missing SecSign ID is an error.
     */
    protected SecSignID getSecSignIdForUser(String userName, AppContext ds, Connection conn) throws ErrorCodeException {
        final SecSignID secSignId = findSecSignId(userName, ds, conn);
        if (secSignId == null) {
            throw itemNotFoundError("SecSign ID", userName);
        }
        return secSignId;
    }

    /**
     * A session that the request opens becomes the session of the request under all its names.
     */
    @Override
    protected void setServerSession(AbstractServerSession serverSession) {
        super.setServerSession(serverSession);
        syncSessionFields();
    }

    /**
     * Points the session fields that the resources use at the session of this request.
     */
    protected final void syncSessionFields() {
        accessChecker = serverSession;
        actor = serverSession;
        session = serverSession;
        userSession = serverSession;
        accessControl = serverSession;
        currentUser = serverSession;
        loginSession = serverSession;
        authSession = serverSession;
    }

    /**
     * Gets the id of the HTTP method of this request.
     *
     * @return One of the METHOD_ ids of {@link ActionConstants}.
     */
    protected int getMethodId() {
        return ActionConstants.methodId(getRequest().getMethod());
    }

    protected boolean isGetRequest() {
        return getMethodId() == METHOD_GET;
    }

    protected boolean isHeadRequest() {
        return getMethodId() == METHOD_HEAD;
    }

    protected boolean isPostRequest() {
        return getMethodId() == METHOD_POST;
    }

    protected boolean isPutRequest() {
        return getMethodId() == METHOD_PUT;
    }

    protected boolean isDeleteRequest() {
        return getMethodId() == METHOD_DELETE;
    }

    /**
     * Tells if the request path has parameters after the resource name, e.g. "1234" in
     * "rest/v2/AccessToken/1234".
     *
     * @return True if there is at least one path parameter.
     */
    protected boolean isRedirectEnabled() {
        return hasParamsFlag();
    }

    /**
     * @param key
     *            The name of a request parameter.
     * @return True if the parameter is given with a value other than false: a flag set to true,
     *         or a value such as a use case ("usecase=loginsignup") or an update type ("update=groups").
     */
    protected boolean isParamTrue(String key) {
        Object value = getParameters().get(key);
        return value != null && !value.toString().isBlank() && !"false".equalsIgnoreCase(value.toString().trim());
    }

    /** Same as {@link #hasParameter(String)}: a flag such as "download" is given. */
    protected boolean isFlagSet(String key) {
        return hasParameter(key);
    }

    /** The organisation the request is made for. */
    protected Long getRequestOrgId() {
        return getEffectiveOrgId();
    }

    /**
     * @return The language of the session's request: the lang parameter, else the accepted
     *         language, else the configured one.
     */
    protected String getSessionLanguage() {
        return getLanguage();
    }

    /**
     * Tells if a GET may return the stored values of an item, such as credentials: only a page
     * request of a handler that also lets the item be changed (PUT) fills its edit form with them.
     *
     * @return True for a non-JSON GET on a handler that allows PUT.
     */
    protected boolean isGetAllowed() {
        return isGetRequest() && !isJsonRequest() && isMethodAllowed(METHOD_PUT);
    }

    /**
     * @param index
     *            The zero-based index of a path parameter.
     * @return The path parameter, as {@link #getParam(int)}.
     */
    protected String getPathSegment(int index) {
        return getParam(index);
    }

    /**
     * @return The number of path parameters, as {@link #getParamCount()}.
     */
    protected int getPathSegmentCount() {
        return getParamCount();
    }

    /**
     * @return The values sent in the body of the request (form or JSON), as {@link #getParameters()}.
     */
    protected Map<String, Object> getRequestBody() {
        return getParameters();
    }

    protected boolean hasPathParams() {
        return hasParamsFlag();
    }

    protected boolean hasPathParam() {
        return hasParamsFlag();
    }

    protected boolean hasPathParameter() {
        return hasParamsFlag();
    }

    protected boolean hasSubPath() {
        return hasParamsFlag();
    }

    protected boolean hasParam() {
        return hasParamsFlag();
    }

    protected Long getOrganization() {
        return getEffectiveOrgId();
    }

    protected Long getCurrentOrgId() {
        return getEffectiveOrgId();
    }

    protected Long getTenantId() {
        return getEffectiveOrgId();
    }

    protected Long getOrganizationId() {
        return getEffectiveOrgId();
    }

    /**
     * @return The ID of the user of the session, as {@link #getSessionUserId()}.
     */
    protected Long getUserId() {
        return getSessionUserId();
    }

    /**
     * @return The ID of the user of the session, as {@link #getSessionUserId()}.
     */
    protected Long getUserId(AppContext ds, Connection conn) {
        return getSessionUserId();
    }

    protected Long getActingUserId() {
        return getEffectiveUserId();
    }

    /**
     * @return The ID of the user of the session, as {@link #getSessionUserId()}.
     */
    protected Long getCurrentUserId() {
        return getSessionUserId();
    }

    /**
     * Gets the first non-empty request value of the specified names.
     *
     * @param keys
     *            The names to look for, in order.
     * @return The value or null if none was sent.
     */
    protected String getStringValue(String... keys) {
        return getParameter(keys);
    }

    protected String getRequestParam(String... keys) {
        return getParameter(keys);
    }

    /**
     * Gets the first non-empty request value of the specified names, like getRequestParam.
     */
    protected String getParam(String... keys) {
        return getParameter(keys);
    }

    /**
     * Tells if a value of the specified name was sent with the request.
     *
     * @param key
     *            The name of the value.
     * @return True if the value was sent.
     */
    protected boolean hasParam(String key) {
        return hasParameter(key);
    }

    protected Optional<Object> getOptionalParam(String key) {
        return getOptionalParamValue(key);
    }

    /**
     * Gets all values sent with the request (query, form or JSON body), with its uploaded files.
     *
     * @return The values by name.
     */
    protected RequestData getRequestData() {
        return new RequestData(getParameters(), getRequest());
    }

    protected Map<String, Object> getParamMap() {
        return getParameters();
    }

    /** The language of the request; the CSV import passes it on as the language of the field descriptions. */
    protected String getParamValues() {
        return getLanguage3();
    }

    /** Same as {@link #getParameter(String...)}. */
    protected String getFirstParamValue(String[] keys) {
        return getParameter(keys);
    }

    /** Same as {@link #getRequestData()}. */
    protected Map<String, Object> getParameterMap() {
        return getParameters();
    }

    protected Map<String, Object> getPostedMap() {
        return getParameters();
    }

    protected Map<String, Object> getPostedValues() {
        return getPostedMap();
    }

    protected Map<String, Object> getBodyMap() {
        return getParameters();
    }

    protected Map<String, Object> getRequestMap() {
        return getParameters();
    }

    protected Map<String, Object> getFormData() {
        return getParameters();
    }

    protected String getUserAgent() {
        return getRequest().getUserAgent();
    }

    protected InetAddress getClientInetAddress() {
        return getClientAddress();
    }

    /**
     * Tells if the caller asked for one page of a list.
     *
     * @return True if resultListStartIndex or resultListMaxLen was sent.
     */
    protected boolean isPagingRequested() {
        return hasAnyParameter("resultListStartIndex", "resultListMaxLen");
    }

    protected boolean isCountRequested() {
        return isPagingRequested();
    }

    protected boolean wantsResultCount() {
        return isCountRequested();
    }

    /**
     * Runs the checks made before a request is executed, as {@link #beforeExecute}.
     */
    protected void prepareRequest(AppContext ds, Connection conn) throws ErrorCodeException {
        beforeExecute(ds, conn);
    }

    protected ServerConnection getDataSource() {
        return getAuthContext();
    }

    /** A handler of the class for the request of the given one: its connection, request, path and session. */
    protected <T extends RestRequestHandler> T createHandler(Class<T> handlerClass, RestRequestHandler request) throws ErrorCodeException {
        try {
            return handlerClass.cast(RestRequestFactory.instantiate(handlerClass, request.getConnection(), request.getRequest(), request.requestPath,
                    request.getOriginId(), request.getServerSession()));
        } catch (ReflectiveOperationException e) {
            throw new ErrorCodeException("Cannot create the handler " + handlerClass.getSimpleName() + ": " + e.getMessage(), 500, e);
        }
    }

    /** The connection of this request, with the origin and relying party of its organisation. */
    protected ServerConnection getServerConfig() {
        return getAuthContext();
    }

    protected Long getResultListStartIndex() throws ErrorCodeException {
        return getStartIndex();
    }

    protected Long getResultListMaxLen() throws ErrorCodeException {
        return getMaxLength();
    }

    protected boolean isJsonRequest() {
        return isJson();
    }

    /**
     * Gets the session of this request.
     *
     * @return The session or null if there is none.
     */
    protected AbstractServerSession getUserSession() {
        return getServerSession();
    }

    protected AbstractServerSession getCurrentSession() {
        return getServerSession();
    }

    /**
     * Gets the context that the business logic objects of this request get, the connection of
     * the request.
     *
     * @return The connection of this request.
     */
    protected ServerConnection getDaoContext() {
        return getAuthContext();
    }

    protected ServerConnection getHandlerContext() {
        return getAuthContext();
    }

    /**
     * Tells if the request names several items by path parameters, e.g. a list of IDs or "all".
     *
     * @return True if there is at least one path parameter.
     */
    protected boolean isBatchRequest() {
        return hasParamsFlag();
    }

    /**
     * Creates the exception for a REST url whose resource class does not exist.
     *
     * @return A new exception with HTTP status code 404.
     */
    protected ErrorCodeException classNotFoundError() {
        return new ErrorCodeException("REST url '" + StringUtils.truncate(String.valueOf(requestPath), 2048)
                + "' is not valid. A corresponding class could not be found due to wrong name.", 404);
    }

    protected ServerConnection getDatabaseAccess() {
        return getAuthContext();
    }

    protected ServerConnection getDbConfig() {
        return getAuthContext();
    }

    /** The session thread the DAOs of a request run under. */
    protected SecAppServerThread getProviderSupplier() {
        return getAuthContext();
    }

    /**
     * Gets the service for accounts of the ID server.
     *
     * @return The account service.
     */
    protected AccountService getAccountService() {
        return getIdServerClient();
    }

    /**
     * Loads a template of the pattern folder, e.g. "pattern/pattern_accesstoken_details.html".
     *
     * @param templatePath
     *            The path of the template.
     * @return The template text.
     */
    protected StringBuilder loadTemplate(String templatePath) {
        return getPatternText(templatePath);
    }

    protected StringBuilder loadPattern(String templatePath) {
        return loadTemplate(templatePath);
    }

    /**
     * Builds the list page of the specified list, e.g. "task" for the pattern_task_list.html
     * templates.
     *
     * @param listName
     *            The name of the list.
     * @return The filled list template.
     */
    protected StringBuilder buildListPage(String listName) {
        return loadTemplateList(listName);
    }

    /**
     * Builds the whole list page of the specified list: the list templates, with withItems an
     * item per row (the "pattern/pattern_&lt;name&gt;_listitem.html" template), and the end of
     * the list view.
     */
    protected StringBuilder renderListPage(Map<String, Object> rows, String listName, boolean withItems) {
        StringBuilder page = buildListPage(listName);
        if (withItems) {
            page.append(renderList(rows, listName, false));
        }
        page.append(loadPattern("pattern/pattern_listview_end.html"));
        return page;
    }

    /** Same as {@link #renderListPage(Map, String, boolean)}. */
    public StringBuilder getTemplateBuilderFor(Map<String, Object> rows, String listName, boolean withItems) {
        return renderListPage(rows, listName, withItems);
    }

    /**
     * Gets a template: a template path ("pattern/pattern_x.html") is loaded as it is, a list name
     * ("contactdirectory") gives the list page of that list.
     *
     * @param templateName
     *            The template path or the list name.
     * @return The template text.
     */
    public StringBuilder getTemplateBuilderFor(String templateName) {
        if (templateName.indexOf('/') >= 0 || templateName.endsWith(".html")) {
            return loadTemplate(templateName);
        }
        return loadTemplateList(templateName);
    }

    protected ErrorCodeException createMethodNotAllowedException() {
        return methodNotAllowedError();
    }

    /**
     * Creates the exception for a REST url that names no known sub resource.
     *
     * @return A new exception with HTTP status code 404.
     */
    protected ErrorCodeException unknownResourceError() {
        return new ErrorCodeException("Unknown resource in REST url '" + getFullPath() + "'.", 404);
    }

    protected ErrorCodeException wrongPathLengthError() {
        return wrongParameterCountError();
    }

    protected Long getPathSegmentAsLong(int index) {
        return getParamLong(index);
    }

    /**
     * @return The first value sent under one of the names, as number; null if none was sent.
     */
    protected Long getLongParam(String[] keys) {
        return MapValues.getLong(getParameters(), keys);
    }

    /** Same as {@link #getLongParam(String[])}. */
    protected Long getRequestParamAsLong(String[] keys) {
        return getLongParam(keys);
    }

    /**
     * @return The first value sent under one of the names, as number; null if none was sent.
     */
    protected Integer getIntParam(String[] keys) {
        return MapValues.getInteger(getParameters(), keys);
    }

    protected ErrorCodeException methodNotAllowedException() {
        return methodNotAllowedError();
    }

    protected ErrorCodeException invalidParameterError() {
        return unknownParameterError();
    }

    protected SecSignID loadSecSignId(String partyName, AppContext ds, Connection conn) throws ErrorCodeException {
        return findSecSignId(partyName, ds, conn);
    }

    protected SecSignID getSecSignId(String partyName, Long secSignIdUser, boolean filter, AppContext ds, Connection conn)
            throws ErrorCodeException {
        return findSecSignIdWithFlag(partyName, secSignIdUser, filter, ds, conn);
    }

    protected AbstractServerSession createSession(AbstractServerSession session, String secSignId, int sessionType,
            boolean replaceSession) throws ErrorCodeException {
        return openSession(session, secSignId, sessionType, replaceSession);
    }
}
