package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.AlertAdmin;

/**
 * Bo access class that reads the AlertAdmin Bos from the database.
 */
public class AlertAdminDao extends BusinessLogic<AlertAdmin> {

    public AlertAdminDao(AppContext AppContext, SecAppServerThread owningThread) {
        super(AppContext, owningThread);
    }

    @Override
    protected AlertAdmin newBo() {
        return new AlertAdmin();
    }

    /**
     * Public wrapper around the inherited findById, using the same id and connection.
     */
    public AlertAdmin findById3(Long id, Connection conn) throws SQLException, StatusException {
        return findById(id, conn);
    }

}
