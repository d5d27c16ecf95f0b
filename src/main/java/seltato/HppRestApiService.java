/*
 * Answers GET with a generated Swagger description of the onboarding and transaction REST classes
 * under the /rest/hpp/v1 base path, shown through an API page template; POST and PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class HppRestApiService
extends RestRequestHandler
{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return readOnlyMethods;
    }
    
    /**
     * The documented classes are named as plain strings, so this list is not checked against the
     * classes themselves.
     */
    @Override
    protected void executeGet( AppContext appContext,
                               Connection connection )
    {
        // create a swagger page
        resultMap = SwaggerDocs.buildSwagger( this, appContext, "SecSign ID REST Api", null, "v1", "/rest/hpp/v1", new String[] {
                "welroren.secsignid.rest.hpp.v1.Onboarding", 
                "welroren.secsignid.rest.hpp.v1.Transaction"
            });
    }

    @Override
    protected void executePost( AppContext appContext,
                                Connection connection )
    throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut( AppContext appContext,
                               Connection connection )
    throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }
    
    @Override
    public HtmlTemplatePage createPageResponse( Connection connection) 
    {
        return new SwaggerApiPage( this );
    }
}
