/*
 * REST resource for a single step that answers GET only on a path of depth one. It reads the step
 * id from path segment 0 and returns that step's details; paths of any other depth are rejected as
 * invalid. PUT and DELETE always throw method-not-allowed.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Single step handling
 */
public class SingleStepHandler extends RestResourceBase {

    @Override
    protected java.util.Set<Integer> getAllowedTypes() {
        return docViewTypes;
    }

    @Override
    protected void handleGet(AppContext context, Connection dbConn) throws SQLException, ErrorCodeException {
        if (getPathDepth() == 1) {
            Long consignmentWorkflpfstepId = getPathId(0);
            result = getStepDetails(consignmentWorkflpfstepId, context, dbConn);
        } else {
            throw invalidPathException();
        }
    }

    @Override
    protected void handlePut(AppContext context, Connection dbConn) throws ErrorCodeException {
        throw methodNotAllowedException();
    }

    @Override
    protected void handleDelete(AppContext context, Connection dbConn) throws ErrorCodeException {
        throw methodNotAllowedException();
    }
}
