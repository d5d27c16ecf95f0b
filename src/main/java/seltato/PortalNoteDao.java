/*
 * Data access for portal notes, which belong to a folder or a document: each query is a PortalNote
 * example with only the folder id, document id or note id set. Lookups, counts and deletes come in
 * folder and document pairs, and writes go through insert and replaceBo, whose LookupException
 * updateNote turns into a BoException.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalNote;

public class PortalNoteDao extends BusinessLogic<PortalNote> {
    public PortalNoteDao(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    @Override
    protected PortalNote newBo() {
        return new PortalNote();
    }

    public PortalNote findNote(Long noteId, Connection connection)
            throws SQLException, StatusException {
        // Unlike most methods here, a null note id is passed to findById unchecked.
        return findById(noteId, connection);
    }

    public List<PortalNote> findNotesInFolder(Long folderId, Connection connection)
            throws SQLException {
        Objects.requireNonNull(folderId, "Cannot get notes of folder. The folder id is null.");
        PortalNote note = new PortalNote();
        note.setPortalFolderId(folderId);
        // The found notes go through wrapNotes, which hands the same list back unchanged.
        return wrapNotes(findByExample(note, connection), connection);
    }

    public long countNotesInFolder(Long folderId, Connection connection) throws SQLException {
        Objects.requireNonNull(folderId, "Cannot get number of notes of folder. The folder id is null.");
        PortalNote note = new PortalNote();
        note.setPortalFolderId(folderId);
        // Counts the rows with this folder id without loading them.
        return countRows(note, connection);
    }

    public List<PortalNote> findNotesInDocument(Long documentId, Connection connection)
            throws SQLException {
        Objects.requireNonNull(documentId, "Cannot get notes of document. The document id is null.");
        PortalNote note = new PortalNote();
        note.setPortalDocumentId(documentId);
        return wrapNotes(findByExample(note, connection), connection);
    }

    public long countNotesInDocument(Long documentId, Connection connection) throws SQLException {
        Objects.requireNonNull(documentId, "Cannot get number of notes of document. The document id is null.");
        PortalNote note = new PortalNote();
        note.setPortalDocumentId(documentId);
        return countRows(note, connection);
    }

    private final List<PortalNote> wrapNotes(@NotNull List<PortalNote> notes, Connection connection) {
        return notes;
    }

    public void deleteNote(Long noteId, Connection connection)
            throws LookupException, StatusException, SQLException {
        Objects.requireNonNull(noteId, "Cannot delete note. The note id is null.");
        PortalNote note = new PortalNote();
        note.setId(noteId);
        // Deletes by the note id alone; unlike the bulk deletes, this call may throw
        // LookupException and returns no count.
        deleteBo(note, connection);
    }

    public void deleteNotesOfDocument(Long documentId, Connection connection)
            throws StatusException, SQLException {
        Objects.requireNonNull(documentId, "Cannot delete notes on document. The document id is null.");
        PortalNote note = new PortalNote();
        note.setPortalDocumentId(documentId);
        // Removes each note of the document in one call and logs how many went; zero deletions are
        // not an error.
        long deletedCount = deleteBoCount(note, connection);
        Logger.logInfo("Deleted " + deletedCount + " notes on document with ID " + documentId + ".");
    }

    public void deleteNotesOfFolder(Long folderId, Connection connection)
            throws StatusException, SQLException {
        Objects.requireNonNull(folderId, "Cannot delete notes on folder. The folder id is null.");
        PortalNote note = new PortalNote();
        note.setPortalFolderId(folderId);
        // Folder counterpart of the document delete above, also logging the count.
        long deletedCount = deleteBoCount(note, connection);
        Logger.logInfo("Deleted " + deletedCount + " notes on folder with ID " + folderId + ".");
    }

    /**
     * Inserts a new note; its id is set on the object.
     */
    public void insertNote(PortalNote value, Connection connection) throws SQLException, StatusException, BoException {
        insert(value, connection);
    }

    /**
     * Sets the values of the note on the rows that match where.
     *
     * @return the number of updated rows
     */
    public long updateNote(PortalNote values, PortalNote where, Connection connection) throws StatusException, SQLException, BoException {
        try {
            // The count comes from replaceBo; a LookupException is rethrown as BoException
            // carrying its message.
            return replaceBo(values, where, connection);
        } catch (LookupException e) {
            throw new BoException(values, "Not allowed to update the note: " + e.getMessage());
        }
    }

    /**
     * The number of notes on a document.
     */
    public long countByDocumentId(Long documentId, Connection connection) throws SQLException {
        // Same query as countNotesInDocument, but a null document id is not rejected and goes
        // straight into the pattern.
        final PortalNote note = new PortalNote();
        note.setPortalDocumentId(documentId);
        return countRows(note, connection);
    }

    /**
     * The number of notes on a folder.
     */
    public long countByFolderId(Long folderId, Connection connection) throws SQLException {
        // Folder counterpart of countByDocumentId, again with no null check.
        final PortalNote note = new PortalNote();
        note.setPortalFolderId(folderId);
        return countRows(note, connection);
    }
}
