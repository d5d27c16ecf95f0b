package seltato;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.AutoSigPos;

/**
 * This service also inherits the generic entity operations of EntityDao.
 */
public interface AutoSigPosService extends EntityDao<AutoSigPos>
{
  /**
   * Callers get a list, never null, when an org has no positions.
   */
  @NotNull
  List<AutoSigPos> getAutoSigPositions(Long orgId) throws DaoException;

  void saveAutoSigPos(Long orgId, AutoSigPos autoSigPos, boolean required) throws DaoException;

  /**
   * The ids are passed as a set, so duplicate ids collapse before deletion.
   */
  void deleteAutoSigPos(Set<Long> idLong) throws ErrorCodeException, DaoException;

  /** The position with the given ID. */
  default AutoSigPos findPosition(Long id) throws DaoException
  {
    return findById(id);
  }

  /**
   * Updates the position with the given ID with the values of autoSigPos; with keepSignerName a
   * blank signer name leaves the signer as it is.
   */
  default void updateAutoSigPos(Long id, AutoSigPos autoSigPos, boolean keepSignerName) throws DaoException
  {
    saveAutoSigPos(id, autoSigPos, !keepSignerName);
  }

  /** The number of positions that match the example. */
  default long countPositions(AutoSigPos example) throws DaoException
  {
    return countMatching(example);
  }

  /** Stores a new position. */
  default void saveAutoSigPos(AutoSigPos autoSigPos) throws DaoException
  {
    save(autoSigPos);
  }
}
