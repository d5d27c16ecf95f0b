/*
 * Looks up SecSign IDs by user id or by name, checking a lazily created per-instance cache before
 * going to the injected DAO or to SecSignIdBL over the injected connection, and caching what it
 * finds. User lookups run getSecSignIdForUser, which falls back to getSecSignIdByUserId. Name
 * lookups run findSecSignIdByName, which falls back to querySecSignIdFromDb. The throwException
 * flag chooses between an ErrorCodeException with code 404 or 500 and a null return.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import welroren.mobile.bo.SecSignID;

/**
 * The standard implementation of {@link SecSignIdService2}.
 *
 */
@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class SecSignIdServiceImpl implements SecSignIdService2
{
  /**
   * The injected database connection.
   */
  @Injectable
  private Connection connection;
  /**
   * The injected {@link SecSignIdDao}.
   */
  @Injectable
  private SecSignIdDao secSignIdDao;
  /**
   * Null until the first lookup creates it, and null again after clearCache; each path that uses
   * it checks for null first.
   */
  private SecSignIdCache cache;

  @Override
  public SecSignID getSecSignIdForUser(Long userIdId, Long orgId) throws SQLException
  {
    if (userIdId == null)
    {
      Log.logVerbose("Could not get SecSign ID. UserIdId is null.");
      return null;
    }

    // Negative ids return null without creating the cache or querying the database.
    if (userIdId < 0)
      return null;

    if (cache == null)
    {
      // create a new cache
      cache = new SecSignIdCache();
    }

    SecSignID secId = cache.findById(userIdId, orgId);
    if (secId != null)
    {
      Log.logFine("Use SecSign ID from cache for userIdId " + userIdId);
      return secId;
    }

    // get the SecSign ID from database
    try
    {
      // A DaoException here is only logged, including the one thrown when several rows match, so
      // the method falls through and returns null.
      secId = getSecSignIdByUserId(userIdId);
    }
    catch (DaoException e)
    {
      Log.logWarning("Did not retrieve a SecSign ID from database for userIdId " + userIdId);
    }

    if (secId != null)
    {
      cache.add(secId);
      Log.logVerbose("Use SecSign ID '" + secId.getSecSignId() + "' from database for userIdId " + userIdId);
      return secId;
    }

    Log.logWarning("Did not find a SecSign ID from database for userIdId " + userIdId);
    return null;
  }

  @Override
  public SecSignID getById(Long id) throws DaoException
  {
    Objects.requireNonNull(id, "id is null.");
    return this.secSignIdDao.findById(id);
  }

  @Override
  public SecSignID getSecSignIdByUserId(Long userIdId) throws DaoException
  {
    Objects.requireNonNull(userIdId, "userIdId is null.");

    SecSignID criteria = new SecSignID();
    criteria.setUserIdId(userIdId);

    // Matches by example on userIdId alone; orgId is not part of the criteria.
    List<SecSignID> secIds = this.secSignIdDao.findMatching(criteria);

    if (secIds.isEmpty())
      return null;

    // For example, two rows for userIdId 7 throw "Found 2 SecSign IDs for the UserIdId 7" rather
    // than picking one.
    if (secIds.size() > 1)
      throw new DaoException("Found " + secIds.size() + " SecSign IDs for the UserIdId " + userIdId);

    return secIds.get(0);
  }

  @Override
  public SecSignID getSecSignIdByName(String name, Long orgId, boolean throwException) throws ErrorCodeException
  {
    return findSecSignIdByName(name, orgId, throwException, false);
  }

  @Override
  public SecSignID findSecSignIdByName(String secSignId,
                                       Long orgId,
                                       boolean throwException,
                                       boolean ignoreAssignedUser) throws ErrorCodeException
  {
    // Empty or null names are rejected before the cache is touched.
    if (StringUtils.isEmpty(secSignId))
    {
      if (throwException)
        throw new ErrorCodeException("Cannot get a SecSign ID with an empty or null username.", 404);
      else
        return null;
    }

    if (cache == null)
    {
      // create a new cache
      cache = new SecSignIdCache();
    }

    SecSignID foundSecSignId = cache.findByName(secSignId, orgId);
    if (foundSecSignId == null)
    {
      // Only a cache miss reaches the database; querySecSignIdFromDb adds a found id to the cache
      // itself as well.
      foundSecSignId = querySecSignIdFromDb(secSignId, orgId, throwException, ignoreAssignedUser);
      cache.add(foundSecSignId);
    }

    return foundSecSignId;
  }

  @Override
  public SecSignID querySecSignIdFromDb(String secSignId, Long orgId, boolean throwException, boolean ignoreAssignedUser) throws ErrorCodeException
  {
    SecSignID foundSecSignId = null;
    try
    {
      // there could be any exception when doing direct database access and its impossible to catch them all
      // lets catch them here so we have detailed error handling (especially for not found)
      if (ignoreAssignedUser)
        foundSecSignId = BusinessLogicRegistry.getInstance(SecSignIdBL.class).findByUsernameForOrg(secSignId, orgId, throwException, connection);
      else
        foundSecSignId = BusinessLogicRegistry.getInstance(SecSignIdBL.class).findByUsername(secSignId, orgId, throwException, connection);
    }
    catch (Exception ex)
    {
      // Without throwException, any failure is only logged at verbose level and the method
      // continues with a null result.
      if (throwException)
      {
        Log.logError("Could not get SecSign ID '" + secSignId + "' from database");
        // Only a StatusException whose status is not 2 becomes a 500; status 2 and every other
        // exception type become a 404.
        if (ex instanceof StatusException && ((StatusException) ex).getStatus() != 2)
          throw new ErrorCodeException(ex.getMessage(), 500, ex);
        else
          throw new ErrorCodeException(ex.getMessage(), 404, ex);
      }
      else
        Log.logVerbose("Could not get SecSign ID '" + secSignId + "' from database: " + ex.getMessage());
    }

    // A lookup that returns null without throwing still yields a 404 when throwException is set,
    // and null otherwise.
    if (foundSecSignId == null)
    {
      if (throwException)
        throw new ErrorCodeException("SecSignID '" + secSignId + "' not found.", 404);
    }
    else
    {
      // This method is also reached directly, for example through findSecSignIdForOrg, so the
      // cache may not exist yet.
      if (cache == null)
      {
        // create a new cache
        cache = new SecSignIdCache();
      }
      cache.add(foundSecSignId);
    }

    return foundSecSignId;
  }

  @Override
  public void clearCache()
  {
    // Dropping the reference discards every cached entry; the next lookup builds a fresh, empty
    // cache.
    cache = null;
  }

}
