package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;

/**
 * A Data Access Object (DAO) for interacting with the database to manage
 * SigAnnotation entities.
 *
 * <p>This DAO provides operations to insert and update signature annotation
 * records in the data store</p>
 */
@ServiceBinding(service = SigAnnotationService.class)
public class SigAnnotationDao extends BusinessLogic<SigAnnotation> {

    /**
     * Constructs a new SigAnnotationDao.
     *
     * @param context the application context containing configuration and shared resources.
     * @param session the current application server session used for database
     * access and authentication context.
     */
    @ServiceBinding(service = SigAnnotationService.class)
    public SigAnnotationDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * Creates a new blank SigAnnotation instance.
     *
     * @return a new empty SigAnnotation instance
     */
    @Override
    protected SigAnnotation newBo() {
        return new SigAnnotation();
    }

    /**
     * Inserts a new signature annotation record into the database.
     *
     * @param annot      the SigAnnotation entity to be inserted; must not be null.
     * @param orgId      The ID of the annotation owner; must not be null.
     * @param connection the JDBC connection used for database access.
     * @throws NullPointerException  if {@code annot} or {@code orgId} is null.
     * @throws SQLException          if a database access error occurs.
     * @throws StatusException       if a duplicate annotation ID is found
     *                               or if the annotation could not be inserted.
     */
    public void insert(@NotNull SigAnnotation annot, @NotNull Long orgId, Connection connection)
            throws SQLException, StatusException {
        Objects.requireNonNull(annot,
                "Cannot insert SigAnnotation. Given SigAnnotation object must not be null.");
        Objects.requireNonNull(orgId,
                "Cannot insert SigAnnotation. Given orgID must not be null.");
        annot.setOrgId(orgId);

        // Without an ID, upsertBo is used and the duplicate check below is skipped.
        if(annot.getId() == null) {
            try {
                upsertBo(annot, connection);
            } catch (BoException e) {
                throw new StatusException("Cannot insert signature "
                        + "annotation object using auto id.", e);
            }
            return;
        }

        // This probe carries only the ID, so the duplicate check spans all organizations, unlike
        // update, which also matches orgId.
        SigAnnotation probe = new SigAnnotation();
        probe.setId(annot.getId());

        long count = countRows(probe, connection);
        if (count > 0) {
            throw new StatusException("Cannot add SigAnnotation. Object already exists.");
        }

        try {
            // Only LookupException from insertNewBo is wrapped here. Other failures propagate as
            // declared.
            insertNewBo(annot, connection);
        } catch (LookupException e) {
            throw new StatusException("Cannot insert signature "
                    + "annotation object using contained id.", e);
        }
    }

    /**
     * Updates an existing signature annotation record in the database.
     *
     * @param annot      the SigAnnotation entity to be updated; must not be null.
     * @param orgId      organization ID that is the owner of the signature annotation.
     * @param connection the JDBC connection used for database access.
     * @throws NullPointerException  if {@code annot} or {@code orgId} is null.
     * @throws SQLException          if a database access error occurs.
     * @throws StatusException       if the annotation does not exist,
     *                               or if the update operation fails.
     */
    public void update(@NotNull SigAnnotation annot, @NotNull Long orgId, Connection connection)
            throws SQLException, StatusException {
        Objects.requireNonNull(annot,
                "Cannot update SigAnnotation. Given SigAnnotation object must not be null.");
        Objects.requireNonNull(orgId,
                "Cannot update SigAnnotation. Given orgID must not be null.");

        SigAnnotation probe = new SigAnnotation();
        probe.setId(annot.getId());
        // The probe matches both ID and owning organization, so an annotation owned by another
        // organization counts as non-existent and cannot be updated.
        probe.setOrgId(orgId);

        // A null ID short-circuits before any database query.
        if (annot.getId() == null || countRows(probe, connection) == 0L) {
            throw new StatusException("Cannot update SigAnnotation. Object doesn't exist.");
        }
        else {
            try {
                // replaceBo receives the ID-and-organization probe, so only this organization's
                // row is replaced.
                replaceBo(annot, probe, connection);
            } catch (BoException e) {
                throw new StatusException("Cannot update signature "
                        + "annotation object using contained id.", e);
            }
        }
    }

    /**
     * Deletes the signature annotations of one workflow context of an organization, in a
     * connection of its own.
     *
     * @return the number of deleted annotations
     */
    public long deleteByContextId(@NotNull Long contextId, Long orgId) throws SQLException, StatusException {
        SigAnnotation example = new SigAnnotation();
        example.setWorkflowContextId(contextId);
        example.setOrgId(orgId);
        Connection connection = context.openConnection();
        try {
            long count = deleteBoCount(example, connection);
            context.commit(connection);
            return count;
        } catch (SQLException | RuntimeException e) {
            context.rollback(connection, e);
            throw e;
        } finally {
            context.closeConnection(connection);
        }
    }
}
