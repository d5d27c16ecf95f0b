/*
 * Database repository for ContactDirEntry that gives AbstractCrudService the ContactDirEntryDao
 * business logic, new entities and the injected Connection, and builds query patterns for lookups
 * and removals. Directory-scoped methods put a ContactDirectory pattern, limited by organisation
 * and owner, as the value of a code-12 condition on contactDirectoryId, then pass the resulting
 * ContactDirEntry pattern to findMatching or count.
 */
package seltato;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirectory;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class ContactDirEntryDBRepository extends AbstractCrudService<ContactDirEntry> implements ContactDirEntryRepository {

  @Injectable
  private Connection connection;

  @Override
  protected BusinessLogic<ContactDirEntry> getDao() {
    return BusinessLogicRegistry.getInstance(ContactDirEntryDao.class);
  }

  @Override
  protected ContactDirEntry newEntity() {
    return new ContactDirEntry();
  }

  @Override
  protected Connection getConnection() {
    return connection;
  }

  @Override
  @NotNull
  public List<ContactDirEntry> findByDirectoryIds(@NotNull List<Long> dirIds) throws DaoException {
    // An empty id list returns an empty list at once, without building a pattern or calling
    // findMatching.
    if (dirIds.isEmpty()) {
      return Collections.emptyList();
    }
    ContactDirEntry pattern = new ContactDirEntry();
    try {
      // Code 12 is the one AbstractListRepository's matcher treats as "in"; here its value is the
      // id list itself.
      pattern.addCondition("contactDirectoryId", 12, dirIds);
    } catch (BoException e) {
      throw new DaoException("Error while building pattern for getAllInDirectoryIds", e);
    }
    return findMatching(pattern);
  }

  @Override
  public void deleteAllForUser(@NotNull Long orgId, @NotNull final Long userId) throws DaoException {
    Objects.requireNonNull(orgId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: orgId is null");
    Objects.requireNonNull(userId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: userIdId is null");
    // Limits the directories to those this user owns in this organisation, and carries the table
    // name and a parent pattern with record id 1.
    final ContactDirectory dirPattern = new ContactDirectory();
    dirPattern.setOrgId(orgId);
    dirPattern.setOwnerId(userId);
    dirPattern.setTableName("ContactDirectory");
    final ContactDirectory joinPattern = new ContactDirectory();
    joinPattern.setRecordId(1L);
    dirPattern.setParentPattern(joinPattern);
    final ContactDirEntry entryPattern = new ContactDirEntry();
    try {
      // Instead of an id list, the nested directory pattern is the value of the code-12 condition.
      entryPattern.addCondition("contactDirectoryId", 12, dirPattern);
    } catch (BoException e) {
      throw new DaoException("Could not build pattern for deleteAllContactDirEntries", e);
    }
    // The number returned by count is discarded here, unlike in deleteAllInDirectory.
    count(entryPattern);
  }

  @Override
  public long deleteAllInDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws DaoException {
    Objects.requireNonNull(orgId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: orgId is null");
    Objects.requireNonNull(userId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: userIdId is null");
    Objects.requireNonNull(contactDirectoryId, "ContactDirEntryDBRepository: Can not deleteAllContactDirEntries: contactDirectoryId is null");
    final ContactDirectory dirPattern = new ContactDirectory();
    // Same directory pattern as in deleteAllForUser, further limited to the one directory id.
    dirPattern.setId(contactDirectoryId);
    dirPattern.setOrgId(orgId);
    dirPattern.setOwnerId(userId);
    dirPattern.setTableName("ContactDirectory");
    final ContactDirectory joinPattern = new ContactDirectory();
    joinPattern.setRecordId(1L);
    dirPattern.setParentPattern(joinPattern);
    final ContactDirEntry entryPattern = new ContactDirEntry();
    try {
      entryPattern.addCondition("contactDirectoryId", 12, dirPattern);
    } catch (BoException e) {
      throw new DaoException("Could not build pattern for deleteAllContactDirEntries", e);
    }
    // The result of count is returned to the caller.
    return count(entryPattern);
  }

  @Override
  public void deleteByIds(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId, @NotNull List<Long> contactDirEntryIds) throws DaoException {
    Objects.requireNonNull(orgId, "ContactDirEntryDBRepository: Can not delete contact dir entries: orgId is null");
    Objects.requireNonNull(userId, "ContactDirEntryDBRepository: Can not delete contact dir entries: userIdId is null");
    Objects.requireNonNull(contactDirEntryIds, "ContactDirEntryDBRepository: Can not delete contact dir entries: contactDirEntryIds is null");
    // An empty id list returns before any pattern is built, so count is never called.
    if (contactDirEntryIds.isEmpty()) {
      return;
    }
    // This directory pattern is limited by directory id and organisation only.
    final ContactDirectory dirPattern = new ContactDirectory();
    dirPattern.setId(contactDirectoryId);
    dirPattern.setOrgId(orgId);
    dirPattern.setTableName("ContactDirectory");
    final ContactDirectory joinPattern = new ContactDirectory();
    joinPattern.setId(1L);
    dirPattern.setParentPattern(joinPattern);
    final ContactDirEntry entryPattern = new ContactDirEntry();
    try {
      entryPattern.addCondition("contactDirectoryId", 12, dirPattern);
      // Both conditions go on the same entry pattern: the directory as a nested pattern and the
      // entry ids as a plain list.
      entryPattern.addCondition("contactDirEntryId", 12, contactDirEntryIds);
    } catch (BoException e) {
      throw new DaoException("Could not build pattern for deleting ContactDirEntr", e);
    }
    count(entryPattern);
  }
}
