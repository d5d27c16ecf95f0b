/*
 * Serves the SecSign ID REST API description and answers GET only. executeGet hands a title, the
 * version "v2", the base path "/rest/v2" and a list of class names to SwaggerDocs.buildSwagger and
 * keeps its result in resultMap. createPageResponse wraps this handler in a SwaggerApiPage for
 * display. POST and PUT end in the method-not-allowed error.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class SecSignIdRestApiHandler extends RestRequestHandler {
   
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return getOnlyMethods;
    }
   
    @Override
    public HtmlTemplatePage createPageResponse(Connection sqlCon)
    {
        return new SwaggerApiPage(this);
    }
    
    @Override
    protected void executeGet(final AppContext appContext, final Connection sqlCon) {
        // The result replaces resultMap outright. The class names after the base path, all under
        // welroren.secsignid.rest.v2, are passed one by one as trailing arguments, and the null
        // fills the slot between the title and the version.
        resultMap = SwaggerDocs.buildSwagger(
				this,
				appContext,
                "SecSign ID REST Api",
                null,
                "v2",
                "/rest/v2",
                "welroren.secsignid.rest.v2.OnBoarding",
                "welroren.secsignid.rest.v2.SDKOnBoarding",
                "welroren.secsignid.rest.v2.MobilePhoneOnBoarding",
                "welroren.secsignid.rest.v2.Login",
                "welroren.secsignid.rest.v2.AuthSession",
                "welroren.secsignid.rest.v2.TokenAuthSession",
                "welroren.secsignid.rest.v2.TwoStepAuth",
                "welroren.secsignid.rest.v2.TransactionRelease",
                "welroren.secsignid.rest.v2.SecSignId",
                "welroren.secsignid.rest.v2.OTP",
                "welroren.secsignid.rest.v2.Token",
                "welroren.secsignid.rest.v2.PluginRegistration",
                "welroren.secsignid.rest.v2.AccessToken",
                "welroren.secsignid.rest.v2.TOTP",
                "welroren.secsignid.rest.v2.FIDO",
				"welroren.secsignid.rest.v2.ServerSession",
				"welroren.secsignid.rest.v2.SDK");
    }

    @Override
    protected void executePost(AppContext appContext, final Connection sqlCon) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext appContext, Connection sqlCon) throws ErrorCodeException {
        throw methodNotAllowedError();
    }
}
