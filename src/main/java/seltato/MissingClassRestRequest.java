/*
 * Handles a REST request whose handler class could not be resolved. It logs the lookup failure,
 * answers 404 when there is an active server session and redirects other callers to the login,
 * using a connection taken from the application context. A failure while answering sends 500 and
 * rolls the connection back, and the request scope is cleared on every exit. No method is
 * dispatched: the allowed set is empty and every execute method throws.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.Set;

/**
 * {@link MissingClassRestRequest} indicates that the REST request class could not be found.
 * Requests without an active server session are redirected to the login.
 */
public class MissingClassRestRequest extends RestRequestHandler {
    /**
     * Null when RestRequestFactory tried no class name; then nothing is logged and the 404 log
     * message shows "null".
     */
    private final ClassNotFoundException classNotFound;

    public MissingClassRestRequest(ServerConnection webServerConnection, HttpRequest3 requestHeader, RequestPath requestUrl, Long orgId, AbstractServerSession serverSession, ClassNotFoundException classNotFound) {
        super(webServerConnection, requestHeader, requestUrl, orgId, serverSession);
        this.classNotFound = classNotFound;
    }

    @Override
    protected void dispatchRequest() {
        if (this.classNotFound != null) {
            Logger.logException(this.classNotFound);
        }

        AppContext dbSession = AppContext.getInstance();
        Connection connection = null;

        try {
            connection = dbSession.getConnection();
            AbstractServerSession serverSession = this.getServerSession();
            // A missing or inactive session is sent to the login with the original path, the query
            // and the session's organization id.
            if (serverSession != null && serverSession.isActive()) {
                String message = this.classNotFound != null ? this.classNotFound.getMessage() : "null";
                Logger.logError("REST url '" + StringUtils.truncate(this.requestPath.toString(), 2048) + "' is not valid because a corresponding class " + message + " could not be found. Rollback AcmeCA's data base during a Acme account REST request.");
                this.sendError(404, "REST url '" + StringUtils.truncate(this.requestPath.toString(), 2048) + "' is not valid. A corresponding class could not be found due to wrong name.", this.classNotFound, null, connection);
            } else {
                this.redirectToLogin(this.requestPath.getPath(), this.requestPath.getQuery(), this.getSessionOrgId(), connection);
            }

            dbSession.releaseConnection(connection);
        } catch (Throwable e) {
            this.sendError(500, e.getMessage(), e, null, connection);
            // The error response is sent before the rollback, so a rollback failure cannot replace
            // it.
            dbSession.rollback(connection, "REST url '" + this.requestPath + "' is not valid", e);
        } finally {
            try {
                // Runs on every exit from the try block; a failure to clear the scope is only
                // logged.
                SecPkiSessionRegistry.getInstance().getRequestScope().clear();
            } catch (ErrorCodeException e) {
                Logger.logException(e);
            }

            dbSession.releaseConnection(connection);
        }

    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        // Empty: no HTTP method counts as allowed for this handler.
        return Collections.emptySet();
    }

    @Override
    protected void executeGet(AppContext dbSession, Connection connection) throws ErrorCodeException {
        throw this.classNotFoundError();
    }

    @Override
    protected void executePost(AppContext dbSession, Connection connection) throws ErrorCodeException {
        throw this.classNotFoundError();
    }

    @Override
    protected void executePut(AppContext dbSession, Connection connection) throws ErrorCodeException {
        throw this.classNotFoundError();
    }
}
