package seltato;

import java.util.List;
import java.sql.SQLException;
import java.sql.Connection;
import welroren.mobile.portal.bo.PortalFolder;

/**
 * Gives the inherited BusinessLogic a new, empty PortalFolder on each call.
 */
public class PortalFolderDao extends BusinessLogic<PortalFolder> {

    public PortalFolderDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected PortalFolder newBo() {
        return new PortalFolder();
    }

    /**
     * Inserts a folder; a new folder carries no red flag, so the lookups of the folders without
     * one find it.
     */
    @Override
    public void insert(PortalFolder folder, Connection connection) throws SQLException, StatusException, BoException {
        if (folder.getRedFlag() == null) {
            folder.setRedFlag(Boolean.FALSE);
        }
        super.insert(folder, connection);
    }

    /**
     * The folders whose values match the set values of the pattern.
     */
    public List<PortalFolder> findByPattern(PortalFolder pattern, Connection connection) throws SQLException {
        return findByExample(pattern, connection);
    }

    /**
     * Inserts a new folder; its id is set on the object.
     */
    public void insertFolder(PortalFolder value, Connection connection) throws SQLException, StatusException, BoException {
        insert(value, connection);
    }

    /**
     * Sets the values of the folder on the rows that match where.
     *
     * @return the number of updated rows
     */
    public long updateFolder(PortalFolder values, PortalFolder where, Connection connection) throws StatusException, SQLException, BoException {
        try {
            return replaceBo(values, where, connection);
        } catch (LookupException e) {
            throw new BoException(values, "Not allowed to update the folder: " + e.getMessage());
        }
    }
}
