package seltato;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirEntry;
import welroren.secpki.bo.ContactDirGrpEnt;

/**
 * Contact directory entries, with lookups by directory or group and deletions scoped to an
 * organisation and user.
 */
public interface ContactDirEntryRepository extends EntityDao<ContactDirEntry> {

  /**
   * Get all in a collection of directories.
   *
   * @param dirIds IDs of the directories.
   * @return List of found contact entries.
   * @throws DaoException Error.
   */
  @NotNull
  List<ContactDirEntry> findByDirectoryIds(@NotNull List<Long> dirIds) throws DaoException;

  /**
   * Get all in a collection of groups.
   *
   * @param groupIds IDs of the groups.
   * @return List of found contact entries.
   * @throws DaoException Error.
   */
  @NotNull
  default List<ContactDirEntry> findByGroupIds(@NotNull Set<Long> groupIds) throws DaoException {
    // Null is rejected; an empty set returns an empty list without building a query.
    Objects.requireNonNull(groupIds, "getAllInGroupIds: contactDirGroupIds must not be null");
    if (groupIds.isEmpty()) {
      return Collections.emptyList();
    }
    final ContactDirGrpEnt grpEntPattern = new ContactDirGrpEnt();
    // The group-entry pattern is given a fresh parent pattern and restricted to the given group
    // ids.
    grpEntPattern.setParentPattern(new ContactDirGrpEnt());
    try {
      grpEntPattern.addCondition("contactDirGroupId", 12, groupIds);
    } catch (BoException e) {
      throw new DaoException("Error while adding pattern condition for getting all ContactDirEntries of group " + groupIds, e);
    }
    final ContactDirEntry pattern = new ContactDirEntry();
    try {
      // Entries are joined to group entries on ContactDirEntryId, so only entries linked to one of
      // the groups are returned.
      pattern.addInnerJoin(grpEntPattern, new String[]{"ContactDirEntryId"}, new String[]{"ContactDirEntryId"});
    } catch (QbePatternConditionException e) {
      throw new DaoException("Error while adding JOIN for getting all ContactDirEntries of group " + groupIds, e);
    }
    // An entry linked to several of the groups may appear once per link, depending on how the join
    // is resolved.
    return findMatching(pattern);
  }

  /**
   * Delete all entries in the directories of a user.
   *
   * @param orgId  Organisation ID.
   * @param userId UserIdId.
   * @throws DaoException Error.
   */
  void deleteAllForUser(@NotNull Long orgId, @NotNull final Long userId) throws DaoException;

  /**
   * Delete all entries in a directory.
   *
   * @param orgId                Organisation ID.
   * @param userId               UserId.
   * @param contactDirectoryId   ContactDirectory ID.
   * @return Number of deleted rows.
   * @throws DaoException Error.
   */
  long deleteAllInDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws DaoException;

  /**
   * Delete a set of entries by ID.
   *
   * @param orgId  Organisation ID.
   * @param userId UserId.
   * @param contactDirectoryId ContactDirectory ID of the entries.
   * @param ids    List of IDs of entries.
   * @throws DaoException Error.
   */
  void deleteByIds(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId, @NotNull List<Long> ids) throws DaoException;

  /**
   * Update userIdId and secSignId of the {@link ContactDirEntry} with the given ID.
   *
   * @param contactDirEntryId ID of {@link ContactDirEntry} to find.
   * @param userId            New userIdId to set.
   * @param secSignId         New secSignId to set.
   * @throws DaoException Error, also if not exactly one entry was updated.
   */
  default void setSecSignId(@NotNull final Long contactDirEntryId,
      @NotNull final Long userId,
      @NotNull final String secSignId) throws DaoException {
    // All three arguments are required, and a null one fails before any pattern is built.
    Objects.requireNonNull(contactDirEntryId, "setUserIdId: contactDirEntryId must not be null");
    Objects.requireNonNull(userId, "setUserIdId: userIdId must not be null");
    Objects.requireNonNull(secSignId, "setUserIdIdAndSecSignId: secSignId must not be null");
    final ContactDirEntry entryPattern = new ContactDirEntry();
    // The entry pattern selects by id alone; the update pattern carries only the two new values.
    entryPattern.setId(contactDirEntryId);
    final ContactDirEntry updatePattern = new ContactDirEntry();
    updatePattern.setUserIdId(userId);
    updatePattern.setSecSignId(secSignId);
    long updatedRows = countBetween(entryPattern, updatePattern);
    // The count is checked after countBetween has already processed the matches. A result of zero
    // or more than one throws, but does not undo anything.
    if (updatedRows != 1L) {
      throw new DaoException("Updated " + updatedRows + " entries in table ContactRequest for entries with contactDirEntryId " + contactDirEntryId
          + ". Must be exactly one!");
    }
  }
}
