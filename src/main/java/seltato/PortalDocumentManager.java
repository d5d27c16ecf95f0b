package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;

@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class PortalDocumentManager {
	@Injectable
	private Connection connection;

	@Injectable
	private FolderDocumentCounter documentMapper;

	private PortalDocumentDao getDocumentDao() {
		return BusinessLogicRegistry.getInstance(PortalDocumentDao.class);
	}

	@NotNull
	PortalDocument getDocument(@NotNull Long documentId) throws SQLException, StatusException {
		Objects.requireNonNull(documentId, "Cannot load the portal document. DocumentId is null.");
		return this.getDocumentDao().getById(documentId, this.connection);
	}

	public void deleteDocument(@NotNull Long documentId, @NotNull Long orgId) throws StatusException, SQLException {
		Objects.requireNonNull(documentId, "Cannot delete the portal document. DocumentId is null.");
		// Dependencies go before the row. The pattern holds id and org, so a document of another
		// org matches nothing and is not deleted, with no error. More than one match throws only
		// after the delete has already run.
		Objects.requireNonNull(documentId, "Cannot delete the portal document. OrgId is null.");

		deleteDocumentDependencies(documentId, orgId);

		PortalDocument document = new PortalDocument();
		document.setId(documentId);
		document.setOrgId(orgId);
		PortalDocumentDao dao = this.getDocumentDao();
		long count = dao.deleteMatching(document, this.connection);
		if (count > 1) {
			throw new StatusException("Deleted " + count + " documents with ID '" + documentId + "'. Must be exactly 1!");
		}
	}

	public void deleteMessageDocuments(@NotNull Long messageId, @NotNull Long orgId) throws SQLException, StatusException {
		Objects.requireNonNull(messageId, "Cannot delete the portal documents of message. MessageId is null.");
		Objects.requireNonNull(orgId, "Cannot delete the portal documents of message. OrgId is null.");

		// Per-document dependencies are removed first. The bulk delete pattern then holds only the
		// message id, and orgId is used only for the shared-access cleanup.
		for (PortalDocument document : this.getMessageDocuments(messageId)) {
			deleteDocumentDependencies(document.getId(), orgId);
		}

		PortalDocument document = new PortalDocument();
		document.setMessageId(messageId);
		long count = this.getDocumentDao().deleteMatching(document, this.connection);
		Logger.logInfo("Deleted " + count + " documents of message with ID " + messageId + ".");
	}

	public void deleteFolderDocuments(@NotNull Long folderId, @NotNull Long orgId) throws StatusException, SQLException {
		Objects.requireNonNull(folderId, "Cannot delete the portal documents in folder. FolderId is null.");
		Objects.requireNonNull(orgId, "Cannot delete the portal documents in folder. OrgId is null.");

		// A null red flag includes flagged and unflagged documents, so every document's
		// dependencies are removed before the bulk delete.
		for (PortalDocument document : this.getFolderDocuments(folderId, null)) {
			deleteDocumentDependencies(document.getId(), orgId);
		}

		PortalDocument document = new PortalDocument();
		document.setPortalFolderId(folderId);
		long count = this.getDocumentDao().deleteMatching(document, this.connection);
		Logger.logInfo("Deleted " + count + " documents in folder with ID " + folderId + ".");
	}

	/**
	 * Removes the shared accesses, notes and status records of one document, but not the document
	 * row itself.
	 */
	private void deleteDocumentDependencies(@NotNull Long documentId, @NotNull Long orgId) throws StatusException, SQLException {
		// Delete SharedAccess(es) belonging to the document.
		BusinessLogicRegistry.getInstance(SharedAccessDao.class).deleteByDocument(documentId, orgId, this.connection);

		// Delete notes of the document.
		BusinessLogicRegistry.getInstance(PortalNoteDao.class).deleteNotesOfDocument(documentId, this.connection);

		// Delete status records of the document.
		BusinessLogicRegistry.getInstance(DocStatusDao.class).deleteByDocumentId(documentId, this.connection);
	}

	/**
	 * Returns the documents of the given folder.
	 *
	 * @param folderId given folder.
	 * @param isDocumentRedFlag if true, only documents that have a red flag are returned. If false, only documents that have not a red flag are returned.
	 * If null, the search is not restricted on the red-flag of the document.
	 * @return documents of the given folder.
	 * @throws SQLException executing the SQL failed.
	 */
	@NotNull
	public List<PortalDocument> getFolderDocuments(@NotNull Long folderId, Boolean isDocumentRedFlag) throws SQLException {
		Objects.requireNonNull(folderId, "Cannot load the portal documents from folder. FolderId is null.");
		PortalDocument document = new PortalDocument();
		document.setPortalFolderId(folderId);
		document.setRedFlag(isDocumentRedFlag);
		return this.documentMapper.fillDocumentCounts(this.getDocumentDao().findByPattern(document, this.connection));
	}

	@NotNull
	public List<PortalDocument> getMessageDocuments(@NotNull Long messageId) throws SQLException {
		Objects.requireNonNull(messageId, "Cannot load the portal documents from message. MessageId is null.");
		PortalDocument document = new PortalDocument();
		document.setMessageId(messageId);
		return this.documentMapper.fillDocumentCounts(this.getDocumentDao().findByPattern(document, this.connection));
	}

	/**
	 * Returns all documents that match to the Ids in the collection.
	 *
	 * @param documentIds collection of document ids.
	 * @param isDocumentRedFlag if true, only documents that have a red flag are returned. If false, only documents that have not a red flag are returned.
	 * If null, the search is not restricted on the red-flag of the document.
	 * @return documents that match to the ids in the collection.
	 * @throws SQLException   executing the sql failed.
	 * @throws StatusException build the QBE-pattern failed.
	 */
	@NotNull
	public List<PortalDocument> getDocumentsByIds(Collection<Long> documentIds, Boolean isDocumentRedFlag) throws SQLException, StatusException {
		Objects.requireNonNull(documentIds, "Cannot load the portal documents for id collection. Collection is null.");
		// The empty case returns an empty list without a query. Only a single id without a
		// red-flag filter goes through getDocument, which ignores isDocumentRedFlag.
		if (documentIds.isEmpty()) {
			return Collections.emptyList();
		} else if (documentIds.size() == 1 && isDocumentRedFlag == null) {
			return this.documentMapper.fillDocumentCounts(Collections.singletonList(this.getDocument(CollectionUtils.first(documentIds))));
		} else {
			PortalDocument pattern = new PortalDocument();
			try {
				pattern.setQbePattern("PortalDocumentId", 12, documentIds);
			} catch (BoException e) {
				throw new StatusException("Cannot set QBE pattern for document ids: " + e.getMessage(), e);
			}
			pattern.setRedFlag(isDocumentRedFlag);
			return this.documentMapper.fillDocumentCounts(this.getDocumentDao().findByPattern(pattern, this.connection));
		}
	}
}
