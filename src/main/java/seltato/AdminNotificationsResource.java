/*
 * Serves the admin release-notes list over GET, and only after the caller passes the notifications
 * permission check. For JSON requests every ReleaseNotes constant is turned into a map, and the
 * list goes into the response under "changelog". Other request types leave the inherited resultMap
 * as it was.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AdminNotificationsResource extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return methodsGet;
    }

    @Override
    protected void executeGet(AppContext context, Connection connection) throws StatusException, SQLException, ErrorCodeException {
        // A denied caller gets methodNotAllowedError rather than a forbidden status, so the
        // failure looks the same as using an unsupported method.
        if (!AccessChecker.isAllowed("welroren.notifications.getAdminNotifications", (ProviderSupplier) context, connection))
            throw methodNotAllowedError();

        if (isJsonRequest())
        {
            Map<String, Object> result
                                   = new HashMap<>();
            // Arrays.stream over values() keeps the enum's declaration order, so the changelog
            // entries come out in that same order.
            List<Map<String, Object>> notesResult
                                   = Arrays.stream(ReleaseNotes.values())
                                           .map(ReleaseNotes::toMap)
                                           .collect(Collectors.toList());
            result.put("changelog", notesResult);
            // The whole inherited resultMap is replaced, not merged, so only the "changelog" key
            // is returned.
            resultMap              = result;
        }
    }

    @Override
    protected void executePost(AppContext context, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext context, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

}
