package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.DuplCheckItem;

/**
 * DAO of the items of a duplicate check configuration: the ID profile columns that are compared.
 */
public class DuplCheckItemDao extends BusinessLogic<DuplCheckItem> {

    public DuplCheckItemDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected DuplCheckItem newBo() {
        return new DuplCheckItem();
    }

    /**
     * Delegates to the insert of the base class.
     */
    public void insertItem(DuplCheckItem item, Connection connection) throws SQLException, StatusException, BoException {
        insert(item, connection);
    }
}
