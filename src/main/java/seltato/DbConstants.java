package seltato;

/**
 * Constants of the database layer.
 */
public final class DbConstants {

    /**
     * Starts the message of an SQLException raised by the program itself in place of the
     * database's duplicate-key error.
     */
    public static final String SIMULATED_ERROR_PREFIX = "Simulated duplicate key";

    /** database types as returned by DatabaseAccess.getDbType() */
    public static final int DB_TYPE_UNKNOWN = 0;
    /**
     * Each type needs a number of its own; 0 is kept for a database of none of these types.
     */
    public static final int DB_TYPE_ORACLE = 1;
    public static final int DB_TYPE_DB2 = 2;
    public static final int DB_TYPE_POSTGRESQL = 3;
    public static final int DB_TYPE_SQLSERVER = 4;
    public static final int DB_TYPE_MARIADB = 5;
    public static final int DB_TYPE_MYSQL = 6;
    public static final int DB_TYPE_DERBY = 7;
    public static final int DB_TYPE_SYBASE = 8;

    /** name of the table whose presence tells that a connection works */
    public static final String VERSION_TABLE = "SecPKIDBVersion";

    /**
     * Holds only constants, so it cannot be instantiated.
     */
    private DbConstants() {
    }
}
