package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.ExtPersonData;
import welroren.user.bo.UserId;

/**
 * Database access to the external person data: values of a person (external GUIDs, portal user
 * ids, passwords of external systems, ...) stored under a person data type. A type may hold
 * several values of one person. Changes made for an organisation only touch persons with a user
 * in that organisation.
 */
public class ExtPersonDataDao extends BusinessLogic<ExtPersonData> {

    public ExtPersonDataDao(AppContext context, SecAppServerThread thread) {
        super(context, thread);
    }

    @Override
    protected ExtPersonData newBo() {
        return new ExtPersonData();
    }

    /**
     * All values of the person.
     */
    public List<ExtPersonData> findByPersonId(Long personId, Connection connection) throws SQLException, StatusException {
        ExtPersonData example = new ExtPersonData();
        example.setPersonId(personId);
        return findByExample(example, connection);
    }

    /**
     * The values of the person of the given type.
     */
    public List<ExtPersonData> findByPersonAndType(Long personId, long personDataTypeId, Connection connection)
            throws SQLException, StatusException {
        ExtPersonData example = new ExtPersonData();
        example.setPersonId(personId);
        example.setPersonDataTypeId(personDataTypeId);
        return findByExample(example, connection);
    }

    /**
     * The same as {@link #findByPersonAndType(Long, long, Connection)}.
     */
    public List<ExtPersonData> getExtPersonDataOfType(Long personId, long personDataTypeId, Connection connection)
            throws SQLException, StatusException {
        return findByPersonAndType(personId, personDataTypeId, connection);
    }

    /**
     * The (first) value of the person of the given type; null when there is none.
     */
    public StringResponse findExtPersonData(Long personDataTypeId, Long personId, Connection connection)
            throws SQLException, StatusException {
        // The arguments come in the order type first, then person, which is the reverse of
        // findByPersonAndType.
        List<ExtPersonData> values = findByPersonAndType(personId, personDataTypeId, connection);
        if (values.isEmpty()) {
            return null;
        }
        // A type may hold several values of one person. The first one in findByExample order is
        // taken, and the surplus is only logged.
        if (values.size() > 1) {
            Logger.logWarning("Person " + personId + " has " + values.size() + " values of the person data type "
                    + personDataTypeId + "; the first one is used.");
        }
        StringResponse response = new StringResponse();
        response.setValue(values.get(0).getContent());
        return response;
    }

    /**
     * Adds the values to those the person has of the type.
     */
    public void storeValues(Long personId, Long personDataTypeId, String[] values, Connection connection)
            throws SQLException, StatusException, BoException {
        // A null or empty array stores nothing. A null element is inserted as a row with null
        // content.
        if (values == null) {
            return;
        }
        // Each value is inserted separately, so a failure midway leaves the earlier rows in place
        // unless the caller rolls back the connection.
        for (String value : values) {
            ExtPersonData data = new ExtPersonData();
            data.setPersonId(personId);
            data.setPersonDataTypeId(personDataTypeId);
            data.setContent(value);
            insert(data, connection);
        }
    }

    /**
     * Adds the values to those the person has of the type, for a change made in the given
     * organisation.
     */
    public void storeExtPersonData(Long personId, Long personDataTypeId, String[] values, Long orgId, Connection connection)
            throws SQLException, StatusException, BoException {
        // The check comes first: a person without a user in the org gets a StatusException before
        // anything is written.
        requirePersonInOrg(personId, orgId, connection);
        storeValues(personId, personDataTypeId, values, connection);
    }

    /**
     * Adds the values like storeExtPersonData and returns the first value the person now has of
     * the type.
     */
    public ExtPersonData insertExtPersonData(Long personId, Long personDataTypeId, String[] values, Long orgId, Connection connection)
            throws SQLException, StatusException, BoException {
        storeExtPersonData(personId, personDataTypeId, values, orgId, connection);
        // This returns the first value of the type, which need not be one just added. It is null
        // only when the person has no value of the type.
        List<ExtPersonData> stored = findByPersonAndType(personId, personDataTypeId, connection);
        return stored.isEmpty() ? null : stored.get(0);
    }

    /**
     * Replaces the values the person has of the type by the given ones, for a change made in the
     * given organisation.
     */
    public void updateExtPersonData(Long personId, Long personDataTypeId, String[] values, Long orgId, Connection connection)
            throws SQLException, StatusException, BoException {
        // Delete comes before store, so null or empty values clear the type. A failing insert
        // after the delete leaves fewer values unless the caller rolls back.
        requirePersonInOrg(personId, orgId, connection);
        deleteValues(personId, personDataTypeId, connection);
        storeValues(personId, personDataTypeId, values, connection);
    }

    /**
     * Replaces the values of the given type of the person of a user.
     */
    public void setExtPersonData(Long userIdId, Long personDataTypeId, String[] values, Connection connection)
            throws DatabaseException2, StatusException, SQLException {
        // There is no organisation check here: the person is reached through the user id.
        UserId userId = new UserIdService2(context, session).getUserId(userIdId, connection);
        if (userId == null || userId.getPersonId() == null) {
            throw new StatusException("Cannot set the person data of type " + personDataTypeId + ": user " + userIdId
                    + " has no person.");
        }
        try {
            deleteValues(userId.getPersonId(), personDataTypeId, connection);
            storeValues(userId.getPersonId(), personDataTypeId, values, connection);
        } catch (BoException e) {
            throw new DatabaseException2("Cannot store the person data of type " + personDataTypeId + " of user "
                    + userIdId + ": " + e.getMessage(), 0, e);
        }
    }

    /**
     * Deletes the values the person has of the type, for a change made in the given organisation.
     *
     * @return the number of deleted values
     */
    public long deleteExtPersonData(Long personId, Long personDataTypeId, Long orgId, Connection connection)
            throws SQLException, StatusException {
        // Unlike update and store, a person outside the org only gets a warning and 0; nothing is
        // thrown.
        if (!isPersonInOrg(personId, orgId, connection)) {
            Logger.logWarning("Person " + personId + " has no user in org " + orgId + "; no person data is deleted.");
            return 0L;
        }
        return deleteValues(personId, personDataTypeId, connection);
    }

    /**
     * The same as {@link #deleteExtPersonData(Long, Long, Long, Connection)}.
     */
    public long deleteExtPersonDataOfType(Long personId, Long personDataTypeId, Long orgId, Connection connection)
            throws SQLException, StatusException {
        return deleteExtPersonData(personId, personDataTypeId, orgId, connection);
    }

    /**
     * Deletes the values matching the example.
     *
     * @return the number of deleted values
     */
    public long deleteExtPersonDataRows(ExtPersonData example, Connection connection) throws SQLException, StatusException {
        return deleteBoCount(example, connection);
    }

    /**
     * Deletes one value.
     */
    public void removeExtPersonData(ExtPersonData data, Connection connection) throws SQLException, StatusException {
        // The row id is not used: every row of the person and type with this content is deleted,
        // duplicates included.
        ExtPersonData key = new ExtPersonData();
        key.setPersonId(data.getPersonId());
        key.setPersonDataTypeId(data.getPersonDataTypeId());
        key.setContent(data.getContent());
        deleteBoCount(key, connection);
    }

    private long deleteValues(Long personId, Long personDataTypeId, Connection connection) throws SQLException, StatusException {
        ExtPersonData key = new ExtPersonData();
        key.setPersonId(personId);
        key.setPersonDataTypeId(personDataTypeId);
        return deleteBoCount(key, connection);
    }

    private boolean isPersonInOrg(Long personId, Long orgId, Connection connection) throws SQLException, StatusException {
        // A null org skips the check, so changes are then allowed for any person.
        if (orgId == null) {
            return true;
        }
        UserId example = new UserId();
        example.setPersonId(personId);
        example.setOrgId(orgId);
        // A person counts as being in the org when any of their users has that orgId.
        return !findByExample(example, connection).isEmpty();
    }

    private void requirePersonInOrg(Long personId, Long orgId, Connection connection) throws SQLException, StatusException {
        if (!isPersonInOrg(personId, orgId, connection)) {
            throw new StatusException("Person " + personId + " has no user in org " + orgId
                    + "; its person data cannot be changed there.");
        }
    }
}
