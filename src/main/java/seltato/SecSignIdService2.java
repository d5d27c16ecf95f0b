package seltato;

import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;

public interface SecSignIdService2
{
  /**
   * In the standard implementation, a null or negative id returns null without a lookup.
   */
  SecSignID getSecSignIdForUser(Long userIdId, Long orgId) throws SQLException;

  SecSignID getSecSignIdByName(String name, Long orgId, boolean throwException) throws ErrorCodeException;

  /**
   * Same as {@link #getSecSignIdByName(String, Long, boolean)}.
   */
  default SecSignID findSecSignId(String name, Long orgId, boolean throwException) throws ErrorCodeException
  {
    return getSecSignIdByName(name, orgId, throwException);
  }

  /**
   * ignoreAssignedUser chooses which username lookup is used.
   */
  SecSignID findSecSignIdByName(String name, Long orgId, boolean throwException, boolean ignoreAssignedUser) throws ErrorCodeException;

  SecSignID querySecSignIdFromDb(String name, Long orgId, boolean throwException, boolean ignoreAssignedUser) throws ErrorCodeException;

  /**
   * Reads the SecSign ID of the org from the database, past the cache.
   */
  default SecSignID findSecSignIdForOrg(String name, Long orgId, boolean throwException) throws ErrorCodeException
  {
    return querySecSignIdFromDb(name, orgId, throwException, true);
  }

  /**
   * The standard implementation drops the cache, so the next lookup starts from an empty one.
   */
  void clearCache();

  SecSignID getSecSignIdByUserId(Long userIdId) throws DaoException;

  /**
   * The SecSign ID of the given technical id, or null if there is none.
   */
  SecSignID getById(Long id) throws DaoException, ErrorCodeException;
}
