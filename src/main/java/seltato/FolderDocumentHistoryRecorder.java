/*
 * Records folder and document events. Each public record method picks an event type, a date, a
 * detail text and a changed element id, and passes them to writeFolderStatus or
 * writeDocumentStatus. Those writers keep one current status row per folder or document, replacing
 * it when it exists or inserting it otherwise, and then append a copy to a history table; DELETED
 * events skip the current-status step. Document events that also concern the containing folder are
 * mirrored onto it through writeDocumentFolderStatus. Note events carry the start of the note text
 * as their detail.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;
import welroren.mobile.portal.bo.PortalNote;
import welroren.mobile.portal.bo.SharedAccess;

@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class FolderDocumentHistoryRecorder
{

	/**
	 * Every status, history and count query in this class goes through this connection.
	 */
	@Injectable
	private Connection connection;

	/**
	 * Used only to load a document's folder in writeDocumentFolderStatus.
	 */
	@Injectable
	private PortalFolderManager folderService;

	/**
	 * Dated with the folder's own creation date; the detail is its name and the changed element is
	 * the folder itself.
	 */
	public void recordFolderCreated(@NotNull PortalFolder folder, @NotNull Long changeUserId) throws ErrorCodeException
	{
		writeFolderStatus(folder, folder.getCreationDate(), changeUserId, ObjectEventType.FOLDER_CREATED, folder.getName(), folder.getId());
	}

	public void recordFolderUpdated(@NotNull PortalFolder folder, @NotNull Long changeUserId) throws ErrorCodeException
	{
		// Uses the folder's change date, so that field has to be set before this call.
		writeFolderStatus(folder, folder.getChangeDate(), changeUserId, ObjectEventType.UPDATED, folder.getName(), folder.getId());
	}

	/**
	 * The detail is the name the folder object holds at call time, so calling after the new name
	 * is set records the new name.
	 */
	public void recordFolderRenamed(@NotNull PortalFolder folder, @NotNull Date date, @NotNull Long changeUserId) throws ErrorCodeException
	{
		writeFolderStatus(folder, date, changeUserId, ObjectEventType.RENAMED, folder.getName(), folder.getId());
	}

	public void recordFolderLabelChanged(@NotNull PortalFolder folder, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeFolderStatus(folder, date, changeUserId, ObjectEventType.LABEL_CHANGED, folder.getName(), folder.getId());
	}

	/**
	 * DELETED leaves the folder's current status row as it is and only adds a history entry.
	 */
	public void recordFolderDeleted(@NotNull PortalFolder folder, @NotNull Date date, @NotNull Long changeUserId) throws ErrorCodeException
	{
		writeFolderStatus(folder, date, changeUserId, ObjectEventType.DELETED, folder.getName(), folder.getId());
	}

	/**
	 * Writes up to three entries with the same date: MOVED for the folder, then UPDATED for each
	 * non-null parent. The parent entries carry the parent's name as detail but the moved folder's
	 * id as changed element. A null parent is skipped.
	 */
	public void recordFolderMoved(@NotNull PortalFolder folder, PortalFolder oldParent, PortalFolder newParent, @NotNull Date date,
			@NotNull Long changeUserId) throws ErrorCodeException
	{
		writeFolderStatus(folder, date, changeUserId, ObjectEventType.MOVED, folder.getName(), folder.getId());

		if (oldParent != null)
		{
			writeFolderStatus(oldParent, date, changeUserId, ObjectEventType.UPDATED, oldParent.getName(), folder.getId());
		}

		if (newParent != null)
		{
			writeFolderStatus(newParent, date, changeUserId, ObjectEventType.UPDATED, newParent.getName(), folder.getId());
		}
	}

	/**
	 * Uses the document's creation date for both its own UPLOADED entry and the DOC_UPLOADED entry
	 * on its folder. The document is dereferenced at once, so it must not be null.
	 */
	public void recordDocumentUploaded(PortalDocument document, @NotNull Long changeUserId) throws ErrorCodeException
	{
		writeDocumentStatus(document, document.getCreationDate(), changeUserId, DocumentEventType.UPLOADED, document.getName(), document.getId());

		writeDocumentFolderStatus(document, document.getCreationDate(), changeUserId, ObjectEventType.DOC_UPLOADED);
	}

	/**
	 * Only the document is recorded; a download writes no folder entry.
	 */
	public void recordDocumentDownloaded(PortalDocument document, @NotNull Date date, @NotNull Long changeUserId) throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.DOWNLOADED, document.getName(), document.getId());
	}

	public void recordDocumentRenamed(@NotNull PortalDocument document, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.RENAMED, document.getName(), document.getId());
		// The containing folder, if any, also gets a DOC_RENAMED entry naming the document.
		writeDocumentFolderStatus(document, date, changeUserId, ObjectEventType.DOC_RENAMED);
	}

	/**
	 * Label changes touch only the document, not its folder.
	 */
	public void recordDocumentLabelChanged(@NotNull PortalDocument document, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.LABEL_CHANGED, document.getName(), document.getId());
	}

	/**
	 * The new version is recorded on the document and, when it has a folder, as DOC_NEW_VERSION
	 * there.
	 */
	public void recordDocumentNewVersion(@NotNull PortalDocument document, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.NEW_VERSION, document.getName(), document.getId());
		writeDocumentFolderStatus(document, date, changeUserId, ObjectEventType.DOC_NEW_VERSION);
	}

	/**
	 * Unlike writeDocumentFolderStatus, the folder entries here carry the folder's own name as
	 * detail, with the document id as changed element. The document's status row takes its folder
	 * id from the document at call time, so whether it shows the old or the new folder depends on
	 * when the caller updates the document.
	 */
	public void recordDocumentMoved(@NotNull PortalDocument document, PortalFolder oldFolder, PortalFolder newFolder, @NotNull Date date,
			@NotNull Long changeUserId) throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.MOVED, document.getName(), document.getId());

		if (oldFolder != null)
		{
			writeFolderStatus(oldFolder, date, changeUserId, ObjectEventType.DOC_MOVED, oldFolder.getName(), document.getId());
		}

		if (newFolder != null)
		{
			writeFolderStatus(newFolder, date, changeUserId, ObjectEventType.DOC_MOVED, newFolder.getName(), document.getId());
		}

	}

	/**
	 * The document gets a history entry only. DOC_DELETED is not DELETED, though, so the folder's
	 * current status row is replaced as for any other change.
	 */
	public void recordDocumentDeleted(@NotNull PortalDocument document, @NotNull Date date, @NotNull Long changeUserId) throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.DELETED, document.getName(), document.getId());
		writeDocumentFolderStatus(document, date, changeUserId, ObjectEventType.DOC_DELETED);
	}

	/**
	 * Dated with the note's creation date. The detail is the note text cut at index 150, and the
	 * changed element is the note id.
	 */
	public void recordFolderNoteAdded(@NotNull PortalFolder folder, @NotNull PortalNote note, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeFolderStatus(folder, note.getCreationDate(), changeUserId, ObjectEventType.NOTE_ADDED, StringUtils.substring(noteText(note), 0, 150), note.getId());
	}

	/**
	 * Same detail rules as recordFolderNoteAdded, but dated with the caller's date.
	 */
	public void recordFolderNoteUpdated(@NotNull PortalFolder folder, @NotNull PortalNote note, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeFolderStatus(folder, date, changeUserId, ObjectEventType.NOTE_UPDATED, StringUtils.substring(noteText(note), 0, 150), note.getId());
	}

	/**
	 * NOTE_DELETED is not DELETED, so this still replaces the folder's current status.
	 */
	public void recordFolderNoteDeleted(@NotNull PortalFolder folder, @NotNull PortalNote note, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeFolderStatus(folder, date, changeUserId, ObjectEventType.NOTE_DELETED, StringUtils.substring(noteText(note), 0, 150), note.getId());
	}

	/**
	 * Mirrors recordFolderNoteAdded for a document.
	 */
	public void recordDocumentNoteAdded(@NotNull PortalDocument document, @NotNull PortalNote note, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeDocumentStatus(document, note.getCreationDate(), changeUserId, DocumentEventType.NOTE_ADDED, StringUtils.substring(noteText(note), 0, 150), note.getId());
	}

	public void recordDocumentNoteUpdated(@NotNull PortalDocument document, @NotNull PortalNote note, @NotNull Date date,
			@NotNull Long changeUserId) throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.NOTE_UPDATED, StringUtils.substring(noteText(note), 0, 150), note.getId());
	}

	public void recordDocumentNoteDeleted(@NotNull PortalDocument document, @NotNull PortalNote note, @NotNull Date date,
			@NotNull Long changeUserId) throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.NOTE_DELETED, StringUtils.substring(noteText(note), 0, 150), note.getId());
	}

	/**
	 * Dated with the share's creation date; the entry names the folder, not the share.
	 */
	public void recordFolderShared(@NotNull PortalFolder folder, @NotNull SharedAccess access, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeFolderStatus(folder, access.getCreationDate(), changeUserId, ObjectEventType.SHARED, folder.getName(), folder.getId());
	}

	public void recordDocumentShared(@NotNull PortalDocument document, @NotNull SharedAccess access, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeDocumentStatus(document, access.getCreationDate(), changeUserId, DocumentEventType.SHARED, document.getName(), document.getId());
	}

	public void recordFolderSharingUpdated(@NotNull PortalFolder folder, SharedAccess access, @NotNull Date date,
			@NotNull Long changeUserId) throws ErrorCodeException
	{
		writeFolderStatus(folder, date, changeUserId, ObjectEventType.SHARING_UPDATED, folder.getName(), folder.getId());
	}

	public void recordDocumentSharingUpdated(@NotNull PortalDocument document, SharedAccess access, @NotNull Date date,
			@NotNull Long changeUserId) throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.SHARING_UPDATED, document.getName(), document.getId());
	}

	/**
	 * Acceptance and denial each write a single entry, on the folder only.
	 */
	public void recordFolderSharingAccepted(@NotNull PortalFolder folder, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeFolderStatus(folder, date, changeUserId, ObjectEventType.SHARING_ACCEPTED, folder.getName(), folder.getId());
	}

	public void recordDocumentSharingAccepted(@NotNull PortalDocument document, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.SHARING_ACCEPTED, document.getName(), document.getId());
	}

	public void recordFolderSharingDenied(@NotNull PortalFolder folder, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeFolderStatus(folder, date, changeUserId, ObjectEventType.SHARING_DENIED, folder.getName(), folder.getId());
	}

	public void recordDocumentSharingDenied(@NotNull PortalDocument document, @NotNull Date date, @NotNull Long changeUserId)
			throws ErrorCodeException
	{
		writeDocumentStatus(document, date, changeUserId, DocumentEventType.SHARING_DENIED, document.getName(), document.getId());
	}

	/**
	 * Writes the entry of a document event to the folder of the document, with the document's name
	 * and id. Nothing is written when the document has no folder.
	 */
	private void writeDocumentFolderStatus(@NotNull PortalDocument document, Date date, @NotNull Long changeUserId, ObjectEventType changeType)
			throws ErrorCodeException
	{
		// The folder entry carries the document's name and id. The folder is loaded by id through
		// folderService, so its stored parent and name come from that lookup.
		if (document.getPortalFolderId() != null)
		{
			writeFolderStatus(folderService.getFolder(document.getPortalFolderId()), date, changeUserId, changeType, document.getName(),
					document.getId());
		}
	}

	/**
	 * Builds the status row from the folder's id, parent id and name at call time. Unless the
	 * event is DELETED, the current status row is replaced when one exists or inserted otherwise,
	 * and DAO failures become ErrorCodeException. After that a history copy is stored, and a
	 * failure there is only logged.
	 */
	private void writeFolderStatus(@NotNull PortalFolder folder, Date date, @NotNull Long changeUserId, ObjectEventType changeType,
			String changeDetail, Long changedElemId) throws ErrorCodeException
	{

		Objects.requireNonNull(folder, "Cannot write folder status history. Folder is null.");
		Objects.requireNonNull(changeUserId, "Cannot write folder status history. StatusChangeUserId is null.");
		Objects.requireNonNull(changeType, "Cannot write document status history. FolderStatusChangeType is null.");

		final FolderStatus status = new FolderStatus();
		status.setPortalFolderId(folder.getId());
		status.setParentId(folder.getParentId());
		status.setName(folder.getName());
		status.setStatusChangeDate(SoapRequestUtils.orElseGetSupplied(date, Date::new));
		status.setStatusChangeBy(changeUserId);
		status.setChangeTypeId(changeType.getEventId());
		status.setChangeDetail(changeDetail);
		status.setChangedElemId(changedElemId);

		// deleted folders only get a history entry, their current status is left as is
		if (changeType != ObjectEventType.DELETED)
		{

			long updatedCount = 0;
			// Decides between replacing the one existing row and inserting a first one.
			if (hasFolderStatus(folder.getId()))
			{
				// Carries only the folder id, which selects the row that replaceBo swaps for the
				// new status.
				final FolderStatus oldStatus = new FolderStatus();
				oldStatus.setPortalFolderId(folder.getId());

				try
				{
					updatedCount = BusinessLogicRegistry.getInstance(FolderStatusDao.class).replaceBo(status, oldStatus, connection);
				}
				catch (BoException e)
				{
					throw new ErrorCodeException("Cannot update folder status: " + e.getMessage(), e);
				}
				catch (StatusException e)
				{
					throw new ErrorCodeException("Cannot update folder status: " + e.getMessage(), e);
				}
				catch (SQLException e)
				{
					throw new ErrorCodeException("Cannot update folder status: " + e.getMessage(), e);
				}
				// Any count but one, for example 0 or 2, aborts with error code 500.
				if (1 != updatedCount)
				{
					throw new ErrorCodeException("The database updated " + updatedCount + " folder status entries for folder '" + folder.getId()
							+ "' although there should be exactly one with ID " + folder.getId() + ".", 500);
				}
			}
			else
			{
				try
				{
					// Inserts the first status row for this folder.
					BusinessLogicRegistry.getInstance(FolderStatusDao.class).upsertBo(status, connection);
				}
				catch (BoException e)
				{
					throw new ErrorCodeException("Cannot insert folder status: " + e.getMessage(), e);
				}
				catch (StatusException e)
				{
					throw new ErrorCodeException("Cannot insert folder status: " + e.getMessage(), e);
				}
				catch (SQLException e)
				{
					throw new ErrorCodeException("Cannot insert folder status: " + e.getMessage(), e);
				}
			}
		}

		// History is written for every event, DELETED included, as a copy of the status fields.
		// Any exception here is logged and swallowed, so the method still returns normally.
		final FolderStatusHstry statusHistory = BusinessLogic.copyAll(status, new FolderStatusHstry());
		try
		{
			BusinessLogicRegistry.getInstance(FolderStatusHistoryDao.class).upsertBo(statusHistory, connection);
		}
		catch (Exception e)
		{
			Logger.logException(e, "Could not insert folder status change of folder '" + folder.getId() + "' into history.");
		}
	}

	/**
	 * True when at least one status row exists for the folder; SQL errors are wrapped in
	 * ErrorCodeException.
	 */
	private boolean hasFolderStatus(Long folderId) throws ErrorCodeException
	{
		FolderStatus s = new FolderStatus();
		s.setPortalFolderId(folderId);

		try
		{
			return BusinessLogicRegistry.getInstance(FolderStatusDao.class).countRows(s, connection) > 0L;
		}
		catch (SQLException e)
		{
			throw new ErrorCodeException(e.getMessage(), e);
		}
	}

	/**
	 * Same flow as writeFolderStatus, but for documents. The row holds the document's name,
	 * content length, creator as owner, folder id and base document id as they are at call time.
	 */
	private void writeDocumentStatus(@NotNull PortalDocument document, Date date, @NotNull Long changeUserId,
			@NotNull DocumentEventType changeType, String changeDetail, Long changedElemId) throws ErrorCodeException
	{

		Objects.requireNonNull(document, "Cannot write document status history. Document is null.");
		Objects.requireNonNull(changeUserId, "Cannot write document status history. StatusChangeUserId is null.");
		Objects.requireNonNull(changeType, "Cannot write document status history. DocStatusChangeType is null.");

		final DocStatus docStatus = new DocStatus();
		docStatus.setPortalDocumentId(document.getId());
		docStatus.setName(document.getName());
		docStatus.setContentLength(document.getContentLength());
		docStatus.setOwnerId(document.getCreatedBy());
		docStatus.setPortalFolderId(document.getPortalFolderId());
		docStatus.setBasePortalDocId(document.getBasePortalDocId());
		docStatus.setStatusChangeDate(SoapRequestUtils.orElseGetSupplied(date, Date::new));
		docStatus.setStatusChangeBy(changeUserId);
		docStatus.setChangeTypeId(changeType.getEventId());
		docStatus.setChangeDetail(changeDetail);
		docStatus.setChangedElemId(changedElemId);

		// deleted documents only get a history entry, their current status is left as is
		if (changeType != DocumentEventType.DELETED)
		{
			long updatedCount = 0;
			// Replaces the row when a status row exists and inserts one otherwise.
			if (hasDocumentStatus(document.getId()))
			{
				final DocStatus oldStatus = new DocStatus();
				oldStatus.setPortalDocumentId(document.getId());

				try
				{
					updatedCount = BusinessLogicRegistry.getInstance(DocStatusDao.class).replaceBo(docStatus, oldStatus, connection);

				}
				catch (BoException e)
				{
					throw new ErrorCodeException("Cannot update document status: " + e.getMessage(), e);
				}
				catch (StatusException e)
				{
					throw new ErrorCodeException("Cannot update document status: " + e.getMessage(), e);
				}
				catch (SQLException e)
				{
					throw new ErrorCodeException("Cannot update document status: " + e.getMessage(), e);
				}

				// Exactly one replaced row is required; any other count throws with code 500.
				if (1 != updatedCount)
				{
					throw new ErrorCodeException("The database updated " + updatedCount + " document status entries for document '" + document.getId()
							+ "' although there should be exactly one with ID " + document.getId() + ".", 500);
				}
			}
			else
			{
				try
				{
					BusinessLogicRegistry.getInstance(DocStatusDao.class).upsertBo(docStatus, connection);
				}
				catch (BoException e)
				{
					throw new ErrorCodeException("Cannot insert document status: " + e.getMessage(), e);
				}
				catch (StatusException e)
				{
					throw new ErrorCodeException("Cannot insert document status: " + e.getMessage(), e);
				}
				catch (SQLException e)
				{
					throw new ErrorCodeException("Cannot insert document status: " + e.getMessage(), e);
				}
			}

		}

		// As for folders, every event leaves a history copy, and a failure here is only logged.
		final DocStatusHstry statusHistory = BusinessLogic.copyAll(docStatus, new DocStatusHstry());
		try
		{
			BusinessLogicRegistry.getInstance(DocStatusHistoryDao.class).upsertBo(statusHistory, connection);
		}
		catch (Exception e)
		{
			Logger.logException(e, "Could not insert document status change of folder '" + document.getId() + "' into history.");
		}

	}

	/**
	 * True when the document already has at least one status row.
	 */
	private boolean hasDocumentStatus(Long documentId) throws ErrorCodeException
	{
		DocStatus s = new DocStatus();
		s.setPortalDocumentId(documentId);
		try
		{
			return BusinessLogicRegistry.getInstance(DocStatusDao.class).countRows(s, connection) > 0;
		}
		catch (SQLException e)
		{
			throw new ErrorCodeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the folder's history rows in the order the DAO supplies them.
	 */
	public @NotNull List<FolderStatusHstry> getFolderStatusHistory(@NotNull Long folderId) throws SQLException
	{
		return BusinessLogicRegistry.getInstance(FolderStatusHistoryDao.class).findHistoryByFolderId(folderId, connection);
	}

	/**
	 * Same as getFolderStatusHistory, for a document.
	 */
	public @NotNull List<DocStatusHstry> getDocumentStatusHistory(@NotNull Long documentId) throws SQLException
	{
		return BusinessLogicRegistry.getInstance(DocStatusHistoryDao.class).findHistoryByDocumentId(documentId, connection);
	}

	/**
	 * The text of a note, stored as UTF-8 bytes; empty when the note has none.
	 */
	private static String noteText(PortalNote note) {
		final byte[] content = note.getNoteContent();
		return content == null ? "" : new String(content, java.nio.charset.StandardCharsets.UTF_8);
	}
}
