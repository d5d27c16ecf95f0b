/*
 * Keeps entities in an in-memory list and answers each EntityDao query by scanning that list with
 * matches, which checks every attribute the pattern exposes and honours FilterCriteria subqueries
 * and the ilike, is_not_null, in and LIKE codes. save gives id-less entities the next id above the
 * current maximum. findMatching, countMatching and delete filter through matches, countBetween
 * hands each matching entity to BusinessLogic.copyBoOptional, and count reports how far the list
 * shrank after delete. The entities list is the only state, shared by all of these methods.
 */
package seltato;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Base class for {@link EntityDao} implementations based on a list of {@link Entity} objects.
 *
 * @param <T> Type of entities in this repository.
 */
@NotInjectable
public abstract class AbstractListRepository<T extends Entity> extends AbstractRepository<T> {

  /**
   * The single store for this repository; being protected, subclasses can fill it directly without
   * going through the id assignment in save.
   */
  protected List<T> entities = new ArrayList<>();

  @Override
  public void save(T entity) throws DaoException {
    // Only a null id is replaced; an entity that already has an id keeps it, even if another
    // stored entity carries the same id.
    if (entity.getId() == null) {
      // With stored ids 3 and 7 the new id is 8; with an empty list maxId yields 0, so the first
      // id is 1.
      entity.setId(maxId() + 1);
    }
    entities.add(entity);
  }

  @Override
  public void saveAll(List<T> entities) throws DaoException {
    // Here entities is the parameter, which shadows the field, while save adds to the field. Each
    // save runs before the next maxId, so two id-less entities added when the highest id is 7 get
    // 8 and 9.
    for (T entity : entities) {
      save(entity);
    }
  }

  @Override
  public List<T> findMatching(T pattern) {
    return entities.stream().filter(e -> matches(e, pattern)).collect(Collectors.toList());
  }

  @Override
  public List<T> findByIds(Set<Long> ids) throws DaoException {
    return entities.stream().filter(e -> ids.contains(e.getId())).collect(Collectors.toList());
  }

  @Override
  public long countMatching(T pattern) throws DaoException {
    return findMatching(pattern).size();
  }

  @Override
  public long countBetween(T lbo, T ubo) throws DaoException {
    // Counts the entities matching lbo; each of them is passed to BusinessLogic.copyBoOptional
    // together with ubo before it is counted.
    long count = 0;
    for (T e : entities) {
      if (matches(e, lbo)) {
        BusinessLogic.copyBoOptional(ubo, e, true);
        ++count;
      }
    }
    return count;
  }

  @Override
  public void updateAll(final List<T> oldEntries, final List<T> newEntries) throws DaoException {
    // Pairs entries by index: newEntries must have at least as many elements as oldEntries, and
    // any extra elements in newEntries are ignored.
    for (int i = 0; i < oldEntries.size(); i++) {
      countBetween(oldEntries.get(i), newEntries.get(i));
    }
  }

  @Override
  public long delete(T pattern) throws DaoException {
    // Matches are gathered into a separate list before removal, so the stream never iterates the
    // list it modifies.
    List<T> rows = entities.stream().filter(e -> matches(e, pattern)).collect(Collectors.toList());
    entities.removeAll(rows);
    return rows.size();
  }

  @Override
  public long count(T pattern) throws DaoException {
    // The result is the drop in list size across delete, i.e. the number of entities it actually
    // removed.
    int originalSize = entities.size();
    delete(pattern);
    return originalSize - entities.size();
  }

  /**
   * Every attribute name of the pattern must pass its check for the entity to match; a null
   * pattern value imposes no condition unless a FilterCriteria code applies to that attribute.
   */
  private final boolean matches(T t, Entity pattern) {
    try {
      for (String attribute : pattern.getAttributeNames()) {
        final Object patternValue = BusinessLogic.getAttribute(pattern, attribute);
        Object tValue = BusinessLogic.getAttribute(t, attribute);
        final FilterCriteria qbe = pattern.getQbePattern();
        if (qbe != null) {
          final List<Entity> subqueries = qbe.getSubqueryPatterns();
          if (subqueries != null) {
            // When subquery patterns exist, the entity must match at least one of them, checked
            // recursively, and no other check runs for this attribute; the same subquery test
            // repeats for each attribute.
            if (!subqueries.stream().anyMatch(s -> matches(t, s))) {
              return false;
            }
            continue;
          }
          // Codes are looked up under the lower-cased attribute name, so FilterCriteria keys must
          // be lower case to take effect.
          final Integer q = qbe.getAttributeCodes().get(attribute.toLowerCase());
          if (q != null) {
            if (q == 23) { // ilike
              // Only the entity side is lower-cased, and a null becomes the string "null"; the
              // value then still goes through the equality check below against the unchanged
              // pattern value.
              tValue = String.valueOf(tValue).toLowerCase();
            }
            if (q == 2 && tValue == null) { // is_not_null
              return false;
            }
            if (q == 12) { // in
              Object values = qbe.getAttributeValues().get(attribute.toLowerCase());
              // If the stored value is not a Collection, for example a nested pattern, no in-check
              // is done here and the attribute falls through to the later checks.
              if (values instanceof Collection) {
                if (!((Collection) values).contains(tValue)) {
                  return false;
                }
                continue;
              }
            }
            if (q == 5) { // LIKE
              // Only % is translated, so other regex characters in the pattern value keep their
              // regex meaning. find() is unanchored: "a%c" becomes "a.*c" and also matches
              // "xabcx".
              final String regex = String.valueOf(patternValue).replaceAll("%", ".*");
              final Pattern p = Pattern.compile(regex);
              final boolean r = p.matcher(String.valueOf(tValue)).find();
              if (!r) {
                return false;
              }
              continue;
            }
          }
        }
        if (patternValue != null) {
          if (patternValue instanceof Entity || patternValue instanceof TransferObject) {
            continue; // Do not check sub-entities or value containers
          }
          if (!SoapRequestUtils.equalsNullSafe(tValue, patternValue)) {
            return false;
          }
        }
      }
      return true;
    } catch (IllegalAccessException | InvocationTargetException e) {
      // Reflection failures while reading attributes surface as an unchecked exception naming the
      // pattern class.
      throw new RuntimeException("Error while matching " + pattern.getClass().getName(),
          e);
    }
  }

  private final Long maxId() {
    // Yields 0 for an empty list, which makes save start numbering at 1.
    return entities.stream().map(Entity::getId).max(Comparator.naturalOrder()).orElse(0L);
  }

}
