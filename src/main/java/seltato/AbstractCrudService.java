package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * CRUD service base class that provides CRUD database operations
 *
 * @param <T> the BO type
 */
@NotInjectable
public abstract class AbstractCrudService<T extends Entity> extends AbstractRepository<T> {

    /**
     * Returns the data access object used for the BO type.
     */
    protected abstract BusinessLogic<T> getDao();

    /**
     * Returns the database connection used for all operations.
     */
    protected abstract Connection getConnection();

    /**
     * A new empty BO; the data access object creates it unless a subclass does.
     */
    protected T newBo() {
        return getDao().newBo();
    }

    @Override
    protected T newEntity() {
        return newBo();
    }

    /**
     * Gets the column name used for the IN condition of {@link #findByIds(Set)}. This implementation returns the name
     * of the id column of the Entity.
     *
     * @return the column name
     */
    protected String getTableName() {
        // A new entity is built only to read its id column name, which findByIds uses as the
        // column of the IN condition.
        return newEntity().getIdColumnName();
    }

    /**
     * {@inheritDoc}
     *
     * @param entity the entity to create
     */
    @Override
    public void save(T entity) throws DaoException {
        BusinessLogic<T> dao = getDao();
        try {
            // upsertBo is used, so one call covers both insert and update; every caught exception
            // kind becomes a DaoException that keeps the cause.
            dao.upsertBo(entity, getConnection());
        } catch (SQLException | StatusException | BoException ex) {
            throw new DaoException("Error while creating single object " + entity + " Reason: " + ex
                    .getLocalizedMessage(), ex);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param entities the entities to create
     */
    @Override
    public void saveAll(List<T> entities) throws DaoException {
        BusinessLogic<T> dao = getDao();
        try {
            // The whole list goes to insertBoList in one call, so the message lists all entities
            // rather than the one that failed.
            dao.insertBoList(entities, getConnection());
        } catch (SQLException | StatusException | BoException ex) {
            throw new DaoException("Error while creating multiple objects " + entities + " Reason: " + ex
                    .getLocalizedMessage(), ex);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param criteria the criteria to use
     * @return the matching objects
     * @throws DaoException on error
     */
    @Override
    public List<T> findMatching(T criteria) throws DaoException {
        BusinessLogic<T> dao = getDao();
        try {
            // Only SQLException is caught here; unchecked failures pass through unwrapped.
            return dao.findByExample(criteria, getConnection());
        } catch (SQLException ex) {
            throw new DaoException("Error while reading object for criteria " + criteria + " Reason: " + ex
                    .getLocalizedMessage(), ex);
        }
    }

    @Override
    public List<T> findByIds(Set<Long> ids) throws DaoException {
        // A null or empty set is rejected before any query, so no IN condition without values is
        // ever built.
        if (CollectionUtils.isNullOrEmpty(ids)) {
            throw new DaoException(
                    "Error while reading object for id list " + ids + " Reason: The provided set of IDs is null or empty");
        } else {
            BusinessLogic<T> dao = getDao();
            try {
                T criteria = newEntity();
                // BoException from building the IN condition is handled by the same handler as
                // query errors.
                criteria.addInCondition(getTableName(), 12, ids);
                return dao.findByExample(criteria, getConnection());
            } catch (SQLException | BoException ex) {
                throw new DaoException("Error while reading object for id list " + ids + " Reason: " + ex
                        .getLocalizedMessage(), ex);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param where the values to search for
     * @param set   the values to update them to
     * @return number of update records
     */
    @Override
    public long countBetween(T where, T set) throws DaoException {
        BusinessLogic<T> dao = getDao();
        try {
            // This runs replaceBo: rows matching where take the values of set, and the number of
            // affected rows is returned.
            return dao.replaceBo(set, where, getConnection());
        } catch (SQLException | BoException | StatusException e) {
            throw new DaoException(
                            "Error while updating object for where " + where + " and set " + set + " Reason: " + e.getLocalizedMessage(),
                            e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param where Criteria for which objects to update
     * @param set   the object to update all found objects to
     * @throws DaoException in error case
     */
    @Override
    public void updateAll(List<T> set, List<T> where) throws DaoException {
        BusinessLogic<T> dao = getDao();
        try {
            // Both lists are handed over as iterators, with set before where as in countBetween.
            dao.updateBos(set.iterator(), where.iterator(), getConnection());
        } catch (SQLException | BoException | StatusException e) {
            throw new DaoException(
                            "Error while updating object for where " + where + " and set " + set + " Reason: " + e.getLocalizedMessage(),
                            e);
        }
    }

    /**
     * Deletes the provided object.
     *
     * @param bo the bo to delete
     */
    @Override
    public long delete(T bo) throws DaoException {
        BusinessLogic<T> dao = getDao();
        try {
            return dao.deleteBo(bo, getConnection());
        } catch (SQLException | StatusException e) {
            throw new DaoException("Error while deleting object " + bo + " Reason: " + e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param bo the bo to delete
     * @return number of deleted rows
     * @throws DaoException on error
     */
    @Override
    public long count(T bo) throws DaoException {
        BusinessLogic<T> dao = getDao();
        try {
            // This deletes every row matching bo and returns how many were removed; the subclasses
            // use it as their delete by criteria.
            return dao.deleteBoCount(bo, getConnection());
        } catch (SQLException | StatusException e) {
            throw new DaoException("Error while deleting objects " + bo + " Reason: " + e.getLocalizedMessage(),
                    e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long countMatching(T criteria) throws DaoException {
        BusinessLogic<T> dao = getDao();
        try {
            // Read-only row count for the criteria; callers compare it with 1 to choose between
            // update and insert.
            return dao.countRows(criteria, getConnection());
        } catch (SQLException ex) {
            throw new DaoException("Error while deleting object " + criteria + " Reason: " + ex
                    .getLocalizedMessage(), ex);
        }
    }

    /**
     * Resets a TrackedConnection; any other kind of connection is left as it is.
     */
    public void flush() {
        // getConnection is called twice here, so a subclass must return the same connection on
        // each call for the reset to reach the one that was checked.
        if (getConnection() instanceof TrackedConnection) {
            ((TrackedConnection) getConnection()).reset();
        }
    }
}
