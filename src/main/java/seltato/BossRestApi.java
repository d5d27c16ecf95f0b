/*
 * Publishes a Swagger description of the BOSS REST API under "/rest/boss/v1" on GET, built from
 * the five listed handler classes. POST and PUT always fail with the method-not-allowed error. A
 * page request is answered with a Swagger page that wraps this handler.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

/**
 * Rest api definition to receive information on the Boss Rest-API
 */
public class BossRestApi extends RestRequestHandler
{
	private static final String REST_PATH = "/rest/boss/v1";
	
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return METHODS_GET;
	}
	
	@Override
	protected void executeGet(AppContext appContext, Connection con)
	{
		// The result map is replaced wholesale by the generated description. The class-name array
		// decides which handlers appear in it, so a new endpoint shows up only once it is added
		// here.
		resultMap = SwaggerDocs.buildSwagger(this, appContext, "SecSign ID BOSS REST Api", null, "v1", REST_PATH, new String[]
				{ 
					"welroren.secsignid.rest.boss.v1.EmailOnboarding",
					"welroren.secsignid.rest.boss.v1.UserStatus",
					"welroren.secsignid.rest.boss.v1.UserData",
					"welroren.secsignid.rest.boss.v1.ResetPassword",
					"welroren.secsignid.rest.boss.v1.TwoStepAuth"
				});
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
	
	@Override
	public HtmlTemplatePage createPageResponse(Connection appContext)
	{
		return new SwaggerApiPage(this);
	}
}
