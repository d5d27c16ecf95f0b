package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

/**
 * Looks up the SecSign IDs of signers by their user name, with the connection of the request.
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class SignerIdLookup {

    @Injectable
    private Connection connection;

    /**
     * The SecSign ID with the given user name in the given org; null when there is none, unless
     * entryMustExist is set, then a missing entry is an error.
     */
    public SecSignID findByUserName(String userName, Long orgId, boolean entryMustExist) throws SQLException, StatusException {
        // The lookup runs on the connection injected for the request; nothing in this class opens,
        // commits or closes it.
        return BusinessLogicRegistry.getInstance(SecSignIdBL.class).findByUsername(userName, orgId, entryMustExist, connection);
    }

    /** Same as {@link #findByUserName(String, Long, boolean)}, with a database error unchecked. */
    public SecSignID findByUsername(String userName, Long orgId, boolean entryMustExist) throws StatusException {
        try {
            return findByUserName(userName, orgId, entryMustExist);
        } catch (SQLException e) {
            // The SQLException becomes a DatabaseException that carries its message and keeps it
            // as the cause, so callers catch only StatusException.
            throw new DatabaseException(e.getMessage(), e);
        }
    }
}
