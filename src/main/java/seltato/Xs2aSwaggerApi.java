/*
 * Serves the Swagger description of three XS2A version 1 REST resources under /rest/xs2a/v1/,
 * shown through SwaggerApiPage. Only GET builds the description; POST and PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class Xs2aSwaggerApi extends RestRequestHandler
{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedMethods;
    }

    @Override
	public HtmlTemplatePage createPageResponse(Connection connection)
	{
		return new SwaggerApiPage(this);
	}

    @Override
    protected void executeGet(AppContext dbSession, Connection connection)
    {
		// The description text includes the running server version, so the document changes
		// whenever that version changes.
		resultMap = SwaggerDocs.buildSwagger(this,
				dbSession,
				"SecSign ID REST Api",
				"Swagger description for SecSign ID Server for PSD2/XS2A to start a two step authentication for AIS (account information system) and PIS (payment initiation system). SecSign ID Server Version is "
						+ SessionServer.getVersion()
						+ ".",
				"v1",
				"/rest/xs2a/v1/",
				new String[]{
						"welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth",
						"welroren.secsignid.rest.xs2a.v1.XS2AToken",
						"welroren.secsignid.rest.xs2a.v1.Key" });
    }

    @Override
    protected void executePost(AppContext dbSession, Connection connection) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext dbSession, Connection connection) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }
}
