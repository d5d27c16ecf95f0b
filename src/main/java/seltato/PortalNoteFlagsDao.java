package seltato;

import java.util.List;
import java.sql.SQLException;
import java.sql.Connection;
import welroren.mobile.portal.bo.PortalNoteFlags;

/**
 * Gives the inherited BusinessLogic a new, empty PortalNoteFlags on each call.
 */
public class PortalNoteFlagsDao extends BusinessLogic<PortalNoteFlags> {
    public PortalNoteFlagsDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected PortalNoteFlags newBo() {
        return new PortalNoteFlags();
    }

    /**
     * Deletes the note flags that match the set values of the pattern.
     *
     * @return the number of deleted rows
     */
    public long deleteFlags(PortalNoteFlags pattern, Connection connection) throws StatusException, SQLException {
        return deleteBoCount(pattern, connection);
    }
}
