/*
 * Serves the server's public key as a JSON Web Key Set in answer to a GET addressed with the
 * single path parameter PublicJWKS. POST and PUT are refused, and the key map itself comes from
 * JwtTokenHandler.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Returns the public key of the OIDC server as a JSON Web Key Set.
 */
public class PublicJwksAction extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readOnlyMethods;
    }

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws ErrorCodeException {
        // expects the single parameter "PublicJWKS"
        if(getParamCount() == 1) {
            String action = getParam(0);
            if("PublicJWKS".equalsIgnoreCase(action)) {
                this.resultMap = buildJwksMap(appContext, connection);
            } else {
                throw unknownParameterError();
            }
        } else {
            throw wrongParameterCountError();
        }
    }

    @Override
    protected void executePost(AppContext appContext, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    private static Map<String, Object> buildJwksMap(AppContext appContext, Connection connection) {
        Map<String, Object> keyMap = JwtTokenHandler.getPublicJwk();
        Map<String, Object> retVal = new HashMap<String, Object>();
        // A key set holds its keys in a "keys" array, which here has exactly one entry.
        retVal.put("keys", Collections.singletonList(keyMap));
        return retVal;
    }

}
