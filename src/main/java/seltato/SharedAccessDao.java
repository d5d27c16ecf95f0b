/*
 * Data access for shares of portal documents and folders, each with per-user SharedAccessState
 * rows. Deleting the shares of a document or folder first removes their state rows through
 * SharedAccessStateDao from the registry, then the shares themselves, because the state rows are
 * found through the shares they refer to.
 */
package seltato;

import java.util.List;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.SharedAccessState;

public class SharedAccessDao extends BusinessLogic<SharedAccess> {

    public SharedAccessDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected SharedAccess newBo() {
        return new SharedAccess();
    }

    public void deleteByDocument(@NotNull Long documentId, @NotNull Long orgId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(documentId, "Cannot delete shared acccess object on document. DocumentId is null.");
        Objects.requireNonNull(orgId, "Cannot delete shared acccess object on document. OrgId is null.");
        // Must run before the share delete: the state rows are matched through the shares, which
        // would be gone afterwards.
        removeStates(null, documentId, orgId, connection);
        SharedAccess pattern = new SharedAccess();
        pattern.setDocumentId(documentId);
        // The share delete matches on the document id alone, while the state delete above also
        // filters on orgId.
        long deletedCount = this.deleteBoCount(pattern, connection);
        Logger.logInfo("Deleted " + deletedCount + " shared access objects on document with ID '" + documentId + "'.");
    }

    public void deleteByFolder(@NotNull Long folderId, @NotNull Long orgId, Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(folderId, "Cannot delete shared acccess object on folder. FolderId is null.");
        Objects.requireNonNull(orgId, "Cannot delete shared acccess object on folder. OrgId is null.");
        removeStates(folderId, null, orgId, connection);
        SharedAccess pattern = new SharedAccess();
        pattern.setFolderId(folderId);
        long deletedCount = this.deleteBoCount(pattern, connection);
        Logger.logInfo("Deleted " + deletedCount + " shared access objects on folder with ID '" + folderId + "'.");
    }

    /**
     * Deletes the state rows whose SharedAccessId attribute is tied to a nested SharedAccess
     * pattern for the organisation and either the document or the folder; the inner pattern sets
     * only id.
     */
    private final void removeStates(Long folderId, Long documentId, Long orgId, Connection connection)
            throws StatusException, SQLException {
        SharedAccess sharedAccessIdPattern = new SharedAccess();
        sharedAccessIdPattern.setId(1L);
        SharedAccess sharedAccessPattern = new SharedAccess();
        sharedAccessPattern.setOrgId(orgId);
        // The document id wins when both are given; with neither, nothing is deleted and a
        // StatusException is thrown.
        if (documentId != null) {
            sharedAccessPattern.setDocumentId(documentId);
        } else if (folderId != null) {
            sharedAccessPattern.setFolderId(folderId);
        } else {
            throw new StatusException("Cannot delete shared access states. Neither document id nor folder id  of the shared access objects were specified.");
        }
        sharedAccessPattern.setPattern(sharedAccessIdPattern);
        sharedAccessPattern.setTypeName("SharedAccess");
        SharedAccessState pattern = new SharedAccessState();
        try {
            pattern.addAttribute("SharedAccessId", 12, sharedAccessPattern);
        } catch (BoException e) {
            throw new StatusException(
                    "Cannot set QBE pattern for sharedAccessId to delete a shared access object on a document or folder: " + e.getMessage(), e
            );
        }
        // Unlike the share deletes, the number of removed state rows is not logged.
        BusinessLogicRegistry.getInstance(SharedAccessStateDao.class).deleteBoCount(pattern, connection);
    }

    /**
     * Inserts a new share; its id is set on the object.
     */
    public void insertAccess(SharedAccess value, Connection connection) throws SQLException, StatusException, BoException {
        insert(value, connection);
    }

    /**
     * Sets the values of the share on the rows that match where.
     *
     * @return the number of updated rows
     */
    public long updateAccess(SharedAccess values, SharedAccess where, Connection connection) throws StatusException, SQLException, BoException {
        try {
            // LookupException is reported as BoException with its message; other failures pass
            // through.
            return replaceBo(values, where, connection);
        } catch (LookupException e) {
            throw new BoException(values, "Not allowed to update the share: " + e.getMessage());
        }
    }

    /**
     * Deletes the shares that match the set values of the pattern.
     *
     * @return the number of deleted rows
     */
    public long deleteAccess(SharedAccess pattern, Connection connection) throws StatusException, SQLException {
        // Deletes shares only; unlike deleteByDocument and deleteByFolder, their state rows are
        // not removed here.
        return deleteBoCount(pattern, connection);
    }

    /**
     * The number of shares that match the set values of the pattern.
     */
    public long countMatching(SharedAccess pattern, Connection connection) throws SQLException {
        // Counts the matching rows without loading them.
        return countRows(pattern, connection);
    }
}
