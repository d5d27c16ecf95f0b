/*
 * Stores and reads external user group types through the inherited BusinessLogic methods, and
 * turns numeric authentication type codes into display names. insert refuses a caller-chosen type
 * id that already has a row before it writes anything.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ExtUserGroupType;

public class ExternalUserGroupTypeDao extends BusinessLogic<ExtUserGroupType> {

    /**
     * Codes 1 and 2 have fixed names. Any other value gets the fallback text with the number
     * appended, e.g. 7 gives "Unkown (7)".
     */
    public static String authTypeName(int type) {
        switch (type) {
            case 1: return "LDAP";
            case 2: return "Azure AD";
            default: return "Unkown (" + type + ")";
        }
    }

    public ExternalUserGroupTypeDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected ExtUserGroupType newBo() {
        return new ExtUserGroupType();
    }

    @NotNull
    public List<ExtUserGroupType> findAll(Connection connection) throws SQLException {
        return loadAll(connection);
    }

    public void insert(@NotNull ExtUserGroupType extUserGroupType, Connection connection)
            throws SQLException, StatusException, BoException {
        // A null argument fails here with NullPointerException, before any database access.
        Objects.requireNonNull(
                extUserGroupType,
                "Cannot insert ExternalUserGroupType. Given type must not be null.");

        ExtUserGroupType boToLookFor = new ExtUserGroupType();
        boToLookFor.setTypeId(extUserGroupType.getTypeId());

        // Only a caller-supplied type id is checked. A row count above zero for the example
        // carrying that id means the id is taken, and a StatusException is thrown.
        if (extUserGroupType.getTypeId() != null) {
            if (countRows(boToLookFor, connection) > 0) {
                throw new StatusException("Cannot insert ExternalUserGroupType. Given type already exists in database.");
            }
        }

        // Without a type id the entry is upserted, otherwise it is inserted with the given id.
        if (extUserGroupType.getTypeId() == null) {
            upsertBo(extUserGroupType, connection);
        }
        else {
            insertNewBo(extUserGroupType, connection);
        }
    }
}
