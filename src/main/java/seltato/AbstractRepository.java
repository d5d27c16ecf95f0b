/*
 * Builds the single-object and full-list lookups of EntityDao on top of findMatching and
 * newEntity. update returns the first match or null, insert demands exactly one match, and
 * findById, findByKey and findAll build their patterns from a fresh entity.
 */
package seltato;

import java.util.List;

/**
 * Base class for {@link EntityDao} implementations.
 *
 * @param <T> Type of entities in this repository.
 */
@NotInjectable
public abstract class AbstractRepository<T extends Entity> implements EntityDao<T> {

  protected abstract T newEntity();

  @Override
  public T update(T entity) throws DaoException {
    final List<T> result = findMatching(entity);
    // No match gives null rather than an exception; with several matches the first in
    // findMatching's order is returned.
    return result.isEmpty() ? null : result.get(0);
  }

  @Override
  public T findById(Long id) throws DaoException {
    T t = newEntity();
    t.setId(id);
    return update(t);
  }

  @Override
  public T insert(T pattern) throws DaoException {
    final List<T> entries = findMatching(pattern);
    if (entries.isEmpty()) {
      throw new DaoException("Error while reading single object from repository: no results found for " + pattern,
          2);
    }
    // Both failure cases carry their own error code in the DaoException.
    if (entries.size() > 1) {
      throw new DaoException("Error while reading single object from repository: more than one result found for " + pattern,
          115);
    }
    return entries.get(0);
  }

  @Override
  public T findByKey(Long key) throws DaoException {
    T t = newEntity();
    t.setId(key);
    return insert(t);
  }

  @Override
  public List<T> findAll() throws DaoException {
    return findMatching(newEntity());
  }
}
