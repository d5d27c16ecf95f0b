package seltato;

import java.util.List;
import java.util.Set;

/**
 * Generic CRUD contract over Entity types. It is marked NotInjectable, while the request-scoped
 * implementations declare the typed subinterfaces.
 */
@NotInjectable
public interface EntityDao<T extends Entity> {

    void save(T entity) throws DaoException;

    void saveAll(List<T> list) throws DaoException;

    List<T> findAll() throws DaoException;

    List<T> findMatching(T match) throws DaoException;

    List<T> findByIds(Set<Long> crtByIds) throws DaoException;

    T update(T match) throws DaoException;

    T findById(Long crtById) throws DaoException;

    T insert(T newE) throws DaoException;

    T findByKey(Long key) throws DaoException;

    long countBetween(T from, T to) throws DaoException;

    /**
     * Gives the entities matching {@code where} the values set in {@code set}; the same as
     * {@link #countBetween(Entity, Entity)}.
     *
     * @return the number of changed entities
     */
    default long update(T where, T set) throws DaoException {
        return countBetween(where, set);
    }

    void updateAll(List<T> oldEntities, List<T> newEntities) throws DaoException;

    /**
     * Deletes the entities matching the given one.
     *
     * @return the number of deleted rows
     */
    long delete(T existing) throws DaoException;

    long count(T example) throws DaoException;

    long countMatching(T match) throws DaoException;

}
