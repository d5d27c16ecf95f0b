/*
 * Answers a REST request with a redirect to a fixed path and status code given at construction,
 * such as the 301 to the login dashboard paths that RestRequestFactory chooses. Failures while
 * sending are logged and not rethrown. The empty allowed-method set and the throwing execute
 * methods keep it from serving content.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.Set;

/**
 * {@link RedirectRequest} redirects always to a specific URL path.
 */
public class RedirectRequest extends RestRequestHandler {
    private final String redirectPath;
    private final int redirectCode;

    public RedirectRequest(ServerConnection webServerConnection, HttpRequest3 requestHeader, RequestPath requestUrl, Long orgId, AbstractServerSession serverSession, String redirectPath, int redirectCode) {
        super(webServerConnection, requestHeader, requestUrl, orgId, serverSession);
        this.redirectPath = redirectPath;
        this.redirectCode = redirectCode;
    }

    @Override
    protected void dispatchRequest() {
        try {
            // Opens no database connection; the redirect is the whole response, with no extra
            // headers passed.
            this.sendRedirect(this.redirectPath, this.redirectCode, null);
        } catch (Throwable e) {
            Logger.logException(e);
            Logger.logError("REST url '" + this.requestPath + "' is not valid. Rollback AcmeCA's data base during a Acme account REST request due to " + e.getMessage());
        }
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        // Empty: no HTTP method counts as allowed here.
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
