/*
 * Answers GET requests with the shared accesses a user may reach, each turned into a map by the
 * portal service. The user comes from the request when isRedirectEnabled() holds and from the
 * session otherwise. POST and PUT are refused, and pages render from the portal template.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.portal.bo.SharedAccess;

public class PortalAccessHandler extends SharedAccessHandlerBase {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return sharedAccessMethods;
    }

    @Override
    protected void executeGet(final AppContext appContext, final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {
        final Long userId;

        if ( isRedirectEnabled() ) {
            userId = getUserIdFromRequest(true, appContext, sqlConnection);
        } else {
            userId = getSessionUserId();
        }

        final PortalService portalService = getPortalService();

        // Entries are keyed by the string form of the shared access ID, so two accesses with the
        // same ID leave only the later one in the result.
        for (final SharedAccess sharedAccess : portalService.listAccessibleSharedAccess(userId)) {
            resultMap.put(sharedAccess.getId().toString(), portalService.sharedAccessToMap(sharedAccess));
        }

    }

    @Override
    protected void executePost(final AppContext appContext, final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(final AppContext appContext, final Connection sqlConnection)
            throws SQLException, StatusException, ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        return loadTemplate("portal/portal.html");
    }
}
