/*
 * Serves read-only requests for document patterns by handing four-parameter reads to an
 * EMailTemplateGroupResource that is initialised with the same request. save and delete always
 * answer method not allowed.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class SignaturePortalDocPatternReadPage extends BaseWorkflowProtocolResource
{

    private EMailTemplateGroupResource concreteService;

    /**
     * The service that serves the read works on the same request.
     */
    @Override
    protected void init(ServerConnection servletRequest, HttpRequest3 httpReqCont, RequestPath httpResponse, Long appId,
            AbstractServerSession status) {
        super.init(servletRequest, httpReqCont, httpResponse, appId, status);
        concreteService = new EMailTemplateGroupResource();
        // The delegate is initialised with the same request objects, so its parameter parsing sees
        // this request.
        concreteService.init(servletRequest, httpReqCont, httpResponse, appId, status);
    }

    @Override
    protected Set<Integer> getAllowedStates()
    {
        return readAllowedStates;
    }

    @Override
    protected void load(AppContext ctx, Connection connection) throws SQLException, StatusException, ErrorCodeException
    {
        if (getParamCount() == 4) {
            // Only the four-parameter form is accepted, and the delegate's return value becomes
            // this page's result.
            result = concreteService.executeRead(ctx, connection);
        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void save(AppContext ctx, Connection connection) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void delete(AppContext ctx, Connection connection) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

}
