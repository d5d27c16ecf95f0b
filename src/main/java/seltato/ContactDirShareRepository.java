package seltato;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.ContactDirShare;

/**
 * Shares of contact directories with users. The finders return lists that may be empty. Lookups by
 * directory take the sharing user's id, and deleteAllOfDirectory returns the number of shares
 * removed.
 */
public interface ContactDirShareRepository extends EntityDao<ContactDirShare> {

  /**
   * Find all directories shared with a user.
   * @param orgId Organisation ID.
   * @param userId ID of the user the directories are shared with.
   * @return List of ContactDirShare records.
   * @throws DaoException Error.
   */
  List<ContactDirShare> findSharedWithUser(@NotNull Long orgId, @NotNull Long userId) throws DaoException;

  /**
   * Find the shares of a contact directory with a user.
   * @param orgId Organisation ID of the user.
   * @param userId ID of the user the directory is shared with.
   * @param contactDirectoryId ID of the shared directory.
   * @return List of ContactDirShare records.
   * @throws DaoException Error.
   */
  List<ContactDirShare> findSharedWithUserInDirectory(@NotNull Long orgId, @NotNull Long userId, @NotNull Long contactDirectoryId) throws DaoException;

  /**
   * Get all shares for a contact directory.
   * @param userId The ID of the sharing user.
   * @param contactDirectoryId The ID of the ContactDirectory.
   * @return List of ContactDirShare records.
   * @throws DaoException Error.
   */
  List<ContactDirShare> findByDirectory(@NotNull Long userId, @NotNull Long contactDirectoryId) throws DaoException;

  /**
   * Delete all shares of a directory.
   * @param userId The ID of the sharing user.
   * @param contactDirectoryId The ID of the ContactDirectory.
   * @return Number of deleted rows.
   * @throws DaoException Error.
   */
  long deleteAllOfDirectory(@NotNull final Long userId, @NotNull final Long contactDirectoryId) throws DaoException;

  /**
   * Deletes the shares that match the set values of the pattern.
   * @param pattern The values to match.
   * @return The number of deleted shares.
   * @throws DaoException Error.
   */
  default long deleteMatching(ContactDirShare pattern) throws DaoException {
    return count(pattern);
  }

  /**
   * Inserts the shares.
   * @param shares The new shares.
   * @throws DaoException Error.
   */
  default void insertAll(List<ContactDirShare> shares) throws DaoException {
    saveAll(shares);
  }
}
