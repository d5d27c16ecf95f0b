package seltato;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class AbstractDatabaseCheck<T extends Entity> extends BusinessLogic<T> {

    protected AbstractDatabaseCheck(AppContext appContext, SecAppServerThread secAppServerThread) {
        super(appContext, secAppServerThread);
    }

    /**
     * Inserts the given BO into the database.
     *
     * @param bo the bo to be inserted into the database
     */
    @Override
    public void upsertBo(T bo, Connection conn) throws SQLException, StatusException, LookupException {
        // Every upsert here goes through writeBo with false as its last argument.
        upsertBo(bo, conn, false);
    }
}
