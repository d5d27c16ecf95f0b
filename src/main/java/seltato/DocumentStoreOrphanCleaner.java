/*
 * Removes files from the default disk document store that no database record names. delete refuses
 * in read-only mode and without the store-deletion permission, lists every path in the store, has
 * removeReferencedDocuments strike out the names held by documents, document templates and
 * revision documents, and deletes what is left. removeReferencedDocuments narrows the caller's set
 * in place, which lets the statistics resource count orphans without deleting them. Reads and
 * updates are refused.
 */
package seltato;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import welroren.workflow.bo.WorkflDocTmplt;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflRevsnDoc;

public class DocumentStoreOrphanCleaner extends BaseWorkflowProtocolResource
{

	@Override
	protected Set<Integer> getAllowedStatuses()
	{
		// The resource accepts only status 5.
		return CollectionUtils.immutableSet(new Integer[] { Integer.valueOf(5) });
	}

	@Override
	protected void read(AppContext appContext, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		throw createUnsupportedException();
	}

	@Override
	protected void update(AppContext appContext, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		throw createUnsupportedException();
	}

	@Override
	protected void delete(AppContext appContext, Connection connection)
			throws SQLException, StatusException, ErrorCodeException
	{
		if(isReadOnly())
		{
			throw createReadOnlyException();
		}

		// The permission is checked before the store is touched; a refused user gets an
		// ErrorCodeException with code 401 naming that user.
		boolean isAllowed = accessChecker.hasPermission(
				"welroren.secsignid.rest.signatureportal.v1.SPStore.deleteDocumentStoreOrphanes",
				(ProviderSupplier) appContext, connection);

		if(!isAllowed)
		{
			throw new ErrorCodeException(
					"User '" + accessChecker.getUserName() + "' is not allowed to delete files in document store.",
					401);
		}

		DiskDocumentStore store = (DiskDocumentStore) MimePart.getDefaultProvider();
		// Without a default provider there is nothing to clean, and the call ends without error.
		if(store == null)
		{
			return;
		}

		Logger.logInfo("Delete orphaned documents in document file store '" + store.getDirectory() + "'");

		// The set is narrowed in place, so afterwards it holds only unreferenced paths: 100 listed
		// paths of which 95 are referenced leave 5 to delete.
		Set filePaths = store.listFilePaths();
		removeReferencedDocuments(filePaths, appContext, connection);

		if(filePaths.isEmpty())
		{
			return;
		}

		filePaths.forEach((Consumer<String>) this::deleteFile);
	}

	private final void deleteFile(String filePath)
	{
		// Each deletion is logged before the file is removed, one line per path.
		Logger.logInfo("Delete " + filePath + " in document store.");
		new File(filePath).delete();
	}

	/**
	 * Removes from filepaths each stored file name held by a workflow document, a document
	 * template or a revision document; the set must allow removal, and a path is struck only if it
	 * equals a stored name.
	 */
	static void removeReferencedDocuments(Set<String> filepaths, AppContext appContext,
			Connection connection) throws SQLException
	{
		WorkflDocument documentExample = new WorkflDocument();
		documentExample.setId(1L);
		documentExample.setDocStoredFileName("");
		documentExample.setSignatureName("");
		documentExample.setNote("");

		WorkflDocument documentFilter = new WorkflDocument();
		documentFilter.setFilter(documentExample);

		List<WorkflDocument> documents = new WorkflDocumentDao2(appContext, null)
				.findByExample(documentFilter, connection);

		if(!documents.isEmpty())
		{
			// A document qualifies when at least one of its three names is set, and then all three
			// names are passed to remove, including any that are null.
			documents.stream().filter(doc -> (doc.getDocStoredFileName() != null || doc.getSigStoredFileName() != null || doc.getSignatureFileName() != null))
					.forEach(doc -> {
						filepaths.remove(doc.getDocStoredFileName());
						filepaths.remove(doc.getSigStoredFileName());
						filepaths.remove(doc.getSignatureFileName());
					});
		}

		WorkflDocTmplt templateExample = new WorkflDocTmplt();
		templateExample.setId(1L);
		templateExample.setName("");

		WorkflDocTmplt templateFilter = new WorkflDocTmplt();
		templateFilter.setFilter(templateExample);

		List<WorkflDocTmplt> templates = new WorkflDocTmpltDao2(appContext, null)
				.findByExample(templateFilter, connection);

		if(!templates.isEmpty())
		{
			// Templates contribute only their stored signature file.
			templates.stream().filter(docTmp -> (docTmp.getSigStoredFileName() != null))
					.forEach(docTmp -> filepaths.remove(docTmp.getSigStoredFileName()));
		}

		WorkflRevsnDoc revisionExample = new WorkflRevsnDoc();
		revisionExample.setId(1L);
		revisionExample.setSignatureName("");
		revisionExample.setTimestamp("");

		WorkflRevsnDoc revisionFilter = new WorkflRevsnDoc();
		revisionFilter.setFilter(revisionExample);

		List<WorkflRevsnDoc> revisions = new RevisionDocDao(appContext, null)
				.findByExample(revisionFilter, connection);

		if(!revisions.isEmpty())
		{
			// Revisions contribute their stored signature and signature file names.
			revisions.stream().filter(revDoc -> (revDoc.getSigStoredFileName() != null || revDoc.getSignatureFileName() != null))
					.forEach(revDoc -> {
						filepaths.remove(revDoc.getSigStoredFileName());
						filepaths.remove(revDoc.getSignatureFileName());
					});
		}
	}
}
