package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;

/**
 * The pending changes of external person data that wait for confirmation by a second
 * administrator (four eyes): one shadow row per change, with the organisation the change was made
 * in, who made it, when, and whether it updates (new content) or deletes the value.
 */
public class ExtPersDatShadowDao extends BusinessLogic<ExtPersDatShadow> {

    public ExtPersDatShadowDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected ExtPersDatShadow newBo() {
        return new ExtPersDatShadow();
    }

    /**
     * A new shadow of a stored value; organisation, author, date, action and new content are set
     * by the caller.
     */
    public ExtPersDatShadow createShadowFromData(@NotNull ExtPersonData data) {
        ExtPersDatShadow shadow = new ExtPersDatShadow();
        // The shadow points back at the stored value by its id. Its content starts as the current
        // content, and the caller replaces it for an update.
        shadow.setExtPersonDataId(data.getId());
        shadow.setPersonId(data.getPersonId());
        shadow.setPersonDataTypeId(data.getPersonDataTypeId());
        shadow.setContent(data.getContent());
        return shadow;
    }

    /**
     * Stores a shadow. A second pending change of the same value violates the unique key of the
     * table (SQLIntegrityConstraintViolationException).
     */
    public void insertShadow(@NotNull ExtPersDatShadow shadow, Connection connection)
            throws SQLException, StatusException, BoException {
        insert(shadow, connection);
    }

    /** The pending changes made in the organisation. */
    public List<ExtPersDatShadow> findByOrg(@NotNull Long orgId, Connection connection) throws SQLException, StatusException {
        ExtPersDatShadow example = new ExtPersDatShadow();
        // Every query and delete here sets shadowOrgId, so the pending changes of one organisation
        // never show up in another.
        example.setShadowOrgId(orgId);
        return findByExample(example, connection);
    }

    /** The pending changes of the person's data made in the organisation. */
    public List<ExtPersDatShadow> findByPersonId(Long personId, @NotNull Long orgId, Connection connection)
            throws SQLException, StatusException {
        ExtPersDatShadow example = new ExtPersDatShadow();
        example.setPersonId(personId);
        example.setShadowOrgId(orgId);
        return findByExample(example, connection);
    }

    /** The pending change of a stored value made in the organisation, null when there is none. */
    public ExtPersDatShadow findShadow(Long extPersonDataId, @NotNull Long orgId, Connection connection)
            throws SQLException, StatusException {
        ExtPersDatShadow example = new ExtPersDatShadow();
        example.setExtPersonDataId(extPersonDataId);
        example.setShadowOrgId(orgId);
        List<ExtPersDatShadow> found = findByExample(example, connection);
        // With several matches, the first one in the order findByExample returns is used; this
        // method sets no order.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The SecSign ID whose pending change in the organisation would give a value of the type the
     * given content; null when no pending change does.
     */
    public SecSignID findSecSignIdOfShadow(String content, long personDataTypeId, @NotNull Long orgId, Connection connection)
            throws SQLException, StatusException {
        ExtPersDatShadow example = new ExtPersDatShadow();
        example.setContent(content);
        example.setPersonDataTypeId(personDataTypeId);
        example.setShadowOrgId(orgId);
        // Content, type and organisation all take part in the match.
        List<ExtPersDatShadow> found = findByExample(example, connection);
        if (found.isEmpty()) {
            return null;
        }
        // Only the first match's person is used. The lookup runs on the same connection, and its
        // result is returned as it stands.
        return new SecSignIdBL(context, session).findByPersonId(found.get(0).getPersonId(), connection);
    }

    /** Drops the pending change with the given id made in the organisation. */
    public long deleteExtPersData(Long id, @NotNull Long orgId, Connection connection) throws SQLException, StatusException {
        ExtPersDatShadow key = new ExtPersDatShadow();
        // Id and organisation together: an id from another organisation deletes nothing, and 0 is
        // returned.
        key.setId(id);
        key.setShadowOrgId(orgId);
        return deleteBoCount(key, connection);
    }

    /** Drops the pending changes of the person's data made in the organisation. */
    public long deleteShadowEntries(Long personId, @NotNull Long orgId, Connection connection) throws SQLException, StatusException {
        ExtPersDatShadow key = new ExtPersDatShadow();
        key.setPersonId(personId);
        key.setShadowOrgId(orgId);
        return deleteBoCount(key, connection);
    }

    /** Drops all pending changes made in the organisation. */
    @Override
    public long deleteByOrgId(@NotNull Long orgId, Connection connection) throws SQLException, StatusException {
        // The organisation of a shadow is held in shadowOrgId, so this override filters on that
        // field.
        ExtPersDatShadow key = new ExtPersDatShadow();
        key.setShadowOrgId(orgId);
        return deleteBoCount(key, connection);
    }
}
