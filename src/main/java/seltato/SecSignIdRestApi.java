/*
 * Serves a generated Swagger description of the version 1 REST API. A GET builds it with
 * SwaggerDocs from the five listed resource classes under the base path /rest/v1. POST and PUT are
 * refused.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class SecSignIdRestApi extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }

    @Override
    protected void executeGet(AppContext context, Connection conn) {
        resultMap = SwaggerDocs.buildSwagger(
                this,
                context,
                "SecSign ID REST Api",
                null,
                "v1",
                "/rest/v1",
                new String[] {
                        "welroren.secsignid.rest.v1.SecSignId",
                        "welroren.secsignid.rest.v1.Device",
                        "welroren.secsignid.rest.v1.UserGroup",
                        "welroren.secsignid.rest.v1.IdServerInfo",
                        "welroren.secsignid.rest.v1.ServerSession"
                }
        );
    }

    @Override
    protected void executePost(AppContext context, Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext context, Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    public HtmlTemplatePage createPageResponse(Connection conn) {
        // HTML responses come from a SwaggerApiPage wrapping this handler, which holds the
        // generated document in resultMap.
        return new SwaggerApiPage(this);
    }
}
