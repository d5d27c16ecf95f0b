/*
 * Base for business logic objects whose job is to compare a table definition with the schema a
 * business object requires. Subclasses supply the object through newBo. The constructor's blName
 * becomes the reported schema name, and tableName selects the database access.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * A Business Logic Object that just checks the table definitions against the schema required by the business Object.
 */
public abstract class BlSchemaCheck<T extends Entity> extends BusinessLogic<T> {

    private String blName;
    private String tableName;

    protected BlSchemaCheck(AppContext appContext, SecAppServerThread thread, String blName, String tableName) {
        super(appContext, thread);
        this.blName = blName;
        this.tableName = tableName;
    }

    @Override
    public String getSchemaName() {
        return blName;
    }

    @Override
    public DatabaseAccess getDatabaseAccess() {
        return getDatabaseAccessFor(tableName);
    }

    public static void checkSchema(AppContext appContext, DatabaseAccess dba, Connection conn, String blName, String tableName) throws SQLException {
        Logger.logVerbose("Will check whether all BLs match the database schema.");
        // The shared set is replaced before any check runs and later handed to dba.checkTables, so
        // entries from an earlier call do not carry over.
        BusinessLogic.checkedTables = new HashSet<String>();
        // check all BLs
        boolean status
                = new XaipContSchemaCheck(appContext, null, blName, tableName).checkSchema(dba, conn)
                & new XaipDataObjSchemaCheck(appContext, null, blName, tableName).checkSchema(dba, conn)
                & new XaipMetaDataCatSchemaCheck(appContext, null, blName, tableName).checkSchema(dba, conn)
                & new XaipMetaDataObjSchemaCheck(appContext, null, blName, tableName).checkSchema(dba, conn)
                & dba.checkTables(
                checkedTables, "SecPkiLtaBL", conn);
        // The checks are joined with the non-short-circuit &, so every check runs and can log its
        // differences even after one has failed.
        if (!status) {
            throw new SQLException("Not all BLs match the database schema. See the log file for details.");
        }
        Logger.logInfo("All BLs match the database schema (or difference tolerated).");
    }

}
