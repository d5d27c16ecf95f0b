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
}
