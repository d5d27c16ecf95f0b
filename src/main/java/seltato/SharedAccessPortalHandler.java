/*
 * Answers GET by listing every shared access the current user can reach, keyed by share id as a
 * string and shown through the portal page template; POST and PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.portal.bo.SharedAccess;

public class SharedAccessPortalHandler
extends SharedAccessHandlerBase
{
    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return readOnlyMethods;
    }

    @Override
    protected void executeGet( AppContext appContext, 
                               Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        Long userId;
        // In redirect mode the user is taken from the request itself; otherwise the logged-in
        // session user is used.
        if( isRedirectEnabled() ) {
            userId = getUserIdFromRequest( true, appContext, connection );
        }
        else {
            userId = getSessionUserId();
        }
        PortalService service = getPortalService();
        for( SharedAccess share : service.listAccessibleSharedAccess( userId ) ) {
            // Each entry is converted by the same sharedAccessToMap that builds the POST responses
            // of SharedAccessHandler.
            resultMap.put( share.getId().toString(), service.sharedAccessToMap( share ));
        }
    }
    
    @Override
    protected void executePost( AppContext appContext,
                                Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut( AppContext appContext,
                               Connection connection )
    throws SQLException, StatusException, ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    public StringBuilder getTemplateBuilder()
    {
        return getTemplateBuilderFor( "portal/portal.html" );
    }
}
