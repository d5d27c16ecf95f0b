/*
 * Database repository for ContactDirShare that gives AbstractCrudService the ContactDirShareDao
 * business logic, new entities and the injected Connection, and builds query patterns for share
 * lookups and removal. The user-based finders set the shared-with user on the main pattern and the
 * organisation on a subquery pattern. The directory-based methods nest a ContactDirectory pattern,
 * limited by id and owner, as the value of a code-12 condition on contactDirectoryId and hand it
 * to findMatching or count.
 */
package seltato;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;
import welroren.secpki.bo.ContactDirectory;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDirShareDBRepository extends AbstractCrudService<ContactDirShare> implements ContactDirShareRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<ContactDirShare> getDao() {
    return BusinessLogicRegistry.getInstance(ContactDirShareDao.class);
  }

  @Override
  protected ContactDirShare newEntity() {
    return new ContactDirShare();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  public List<ContactDirShare> findSharedWithUser(@NotNull Long orgId, @NotNull Long userId) throws DaoException {
    Objects.requireNonNull(orgId, "Can not getSharedWithUser: orgId is null");
    Objects.requireNonNull(userId, "Can not getSharedWithUser: userIdId is null");
    final ContactDirShare pattern = new ContactDirShare();
    // The user goes on the main pattern, while the organisation goes into a separate pattern
    // attached with setSubquery.
    pattern.setSharedWithUserIdId(userId);
    final ContactDirShare subquery = new ContactDirShare();
    subquery.setSharedWithOrgId(orgId);
    try {
      // setSubquery can raise QbePatternConditionException, which is rethrown as a DaoException
      // naming the user id.
      pattern.setSubquery(subquery);
    } catch (QbePatternConditionException e) {
      throw new DaoException("Could not build pattern to get ContactDirShares for userIdId " + userId, e);
    }
    return findMatching(pattern);
  }

  @Override
  public List<ContactDirShare> findSharedWithUserInDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws DaoException {
    Objects.requireNonNull(orgId, "Can not getSharedWithUser: orgId is null");
    Objects.requireNonNull(userId, "Can not getSharedWithUser: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "Can not getSharedWithUser: contactDirectoryId is null");
    final ContactDirShare pattern = new ContactDirShare();
    // The directory id is set on both the main pattern and the subquery, so both are limited to
    // the same directory.
    pattern.setContactDirectoryId(contactDirectoryId);
    pattern.setSharedWithUserIdId(userId);
    final ContactDirShare subquery = new ContactDirShare();
    subquery.setContactDirectoryId(contactDirectoryId);
    subquery.setSharedWithOrgId(orgId);
    try {
      pattern.setSubquery(subquery);
    } catch (QbePatternConditionException e) {
      throw new DaoException("Could not build pattern to get ContactDirShares for userIdId " + userId
          + " and contactDirectoryId " + contactDirectoryId, e);
    }
    return findMatching(pattern);
  }

  @Override
  public List<ContactDirShare> findByDirectory(@NotNull Long userId, @NotNull Long contactDirectoryId) throws DaoException {
    Objects.requireNonNull(userId, "Can not getAllForContactDirectory: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "Can not getAllForContactDirectory: contactDirectoryId is null");
    // The directory pattern names the directory and its owning user; no organisation is set here.
    final ContactDirectory dirPattern = new ContactDirectory();
    dirPattern.setId(contactDirectoryId);
    dirPattern.setOwnerId(userId);
    dirPattern.setTableName("ContactDirectory");
    final ContactDirectory joinPattern = new ContactDirectory();
    joinPattern.setRecordId(1L);
    dirPattern.setParentPattern(joinPattern);
    final ContactDirShare pattern = new ContactDirShare();
    try {
      // The nested directory pattern is the value of the code-12 condition, the code
      // AbstractListRepository's matcher reads as "in".
      pattern.addCondition("contactDirectoryId", 12, dirPattern);
    } catch (BoException e) {
      throw new DaoException("Could not build pattern to get ContactDirShares for contactDirectoryId " + contactDirectoryId, e);
    }
    return findMatching(pattern);
  }

  @Override
  public long deleteAllOfDirectory(@NotNull Long userId, @NotNull Long contactDirectoryId) throws DaoException {
    Objects.requireNonNull(userId, "Can not deleteAllSharesOfDirectory: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "Can not deleteAllSharesOfDirectory: contactDirectoryId is null");
    final ContactDirectory dirPattern = new ContactDirectory();
    dirPattern.setId(contactDirectoryId);
    dirPattern.setOwnerId(userId);
    dirPattern.setTableName("ContactDirectory");
    final ContactDirectory joinPattern = new ContactDirectory();
    joinPattern.setRecordId(1L);
    dirPattern.setParentPattern(joinPattern);
    final ContactDirShare pattern = new ContactDirShare();
    try {
      pattern.addCondition("contactDirectoryId", 12, dirPattern);
    } catch (BoException e) {
      throw new DaoException("Could not build pattern to get delete shares for contactDirectoryId " + contactDirectoryId, e);
    }
    // Builds the same pattern as findByDirectory but passes it to count and returns that result.
    return count(pattern);
  }
}
