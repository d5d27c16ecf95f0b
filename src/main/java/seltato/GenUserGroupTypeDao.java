package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenUserGroupType;

/**
 * DAO for generic user group types. typeName gives a display label for a numeric type.
 */
public class GenUserGroupTypeDao extends BusinessLogic<GenUserGroupType> {

    /**
     * Types 1 and 2 have fixed labels. Any other value gives a label that embeds the number and is
     * never null.
     */
    public static String typeName(int type) {
        switch (type) {
            case 1: return "UserGroup";
            case 2: return "External UserGroup";
            default: return "Unkown (" + type + ")";
        }
    }

    public GenUserGroupTypeDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected GenUserGroupType newBo() {
        return new GenUserGroupType();
    }

    /**
     * Retrieves all {@link GenUserGroupType} entries from the database.
     *
     * @param connection The {@link Connection} object to connect to the database.
     *
     * @return A {@link List} of {@link GenUserGroupType} objects. If the database does not
     * contain any values of {@link GenUserGroupType}, the {@link List} will be empty. The
     * method does not return {@code null} values.
     *
     * @throws SQLException If an SQL exception occurs while accessing the database.
     */
    @NotNull
    public List<GenUserGroupType> findAll(Connection connection) throws SQLException {
        return loadAll(connection);
    }

    /**
     * Persists a given {@link GenUserGroupType} object in the database.
     *
     * @param userGroupType The {@link GenUserGroupType} object to be persisted in the database.
     * Must not be {@code null}. Also the ID of the {@link GenUserGroupType} must not be an ID
     * of an already existing entry stored in the database.
     *
     * @param connection The {@link Connection} object to connect to the database.
     *
     * @throws NullPointerException If the {@link GenUserGroupType} object is {@code null}.
     * @throws IllegalArgumentException If the ID of the {@link GenUserGroupType} object is
     * not null and already an ID of an existing object stored in the database.
     * @throws BoException If an error occurs while attempting to persist the object in the database.
     * @throws SQLException If an SQL exception occurs while accessing the database.
     */
    public void insert(
            @NotNull GenUserGroupType userGroupType,
            Connection connection) throws SQLException, BoException, StatusException {

        Objects.requireNonNull(
                userGroupType,
                "The GenUserGroupType object to be inserted must not be null.");

        // The example carries only the id, so the count only checks whether a row with that id
        // exists.
        GenUserGroupType boToLookFor = new GenUserGroupType();
        boToLookFor.setId(userGroupType.getId());

        // A null id skips the duplicate check. Unlike ExternalUserGroupTypeDao.insert, both cases
        // then go through upsertBo.
        if (userGroupType.getId() != null) {
            if (countRows(boToLookFor, connection) > 0) {
                throw new IllegalArgumentException(
                        "The GenUserGroupType object with ID "
                                + userGroupType.getId() + " already exists.");
            }
        }

        upsertBo(userGroupType, connection);
    }
}
