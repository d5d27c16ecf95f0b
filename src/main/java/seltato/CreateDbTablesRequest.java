/*
 * Request object that carries a list of table names. getRequestName returns a fixed request-name
 * string, and getErrorResponse turns an error code and message into a CreateDbTablesResponse.
 */
package seltato;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CreateDbTablesRequest extends SecPKIRequest {
    private static final long serialVersionUID = 100004L;

    private String[] tableNames;

    public void setTableNames(String[] tableNames) {
        // Stores the caller's array reference without copying it, so later changes to that array
        // also show through getTableNames.
        this.tableNames = tableNames;
    }

    public String[] getTableNames() {
        return tableNames;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbTables";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new CreateDbTablesResponse(errorCode, errorMessage);
    }
}
