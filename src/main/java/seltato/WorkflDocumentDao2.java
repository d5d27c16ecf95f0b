/*
 * Loads, changes, revokes, deletes, sizes and groups workflow document rows on a caller-supplied
 * connection, building query-by-example objects and passing them to the inherited find, count,
 * replace and delete methods. Each document carries three pairs of a path and a byte array:
 * signature text with document content, signature hash with original content, and signature
 * location with PDF content. readBytes reads the file when the path is set and otherwise returns
 * the array. New content is written through updateDocument, which puts the bytes in a sibling file
 * for each path already present. Deleting a portfolio clears store content first, then dependent
 * rows, then the document rows.
 */
package seltato;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;
import welroren.workflow.bo.WorkflPortfolio;

public class WorkflDocumentDao2 extends BusinessLogic<WorkflDocument> {
    public WorkflDocumentDao2(final AppContext context, final SecAppServerThread session) {
        // The context and session passed here are reused further down to build the other DAOs used
        // by the delete and access-record methods.
        super(context, session);
    }

    @Override
    protected WorkflDocument newBo() {
        return new WorkflDocument();
    }

    /** Same as {@link #updateBo}. */
    public long update(WorkflDocument document, Connection connection) throws StatusException, SQLException, LookupException {
        // Returns whatever count updateBo reports without checking it, unlike the revoke methods,
        // which require exactly 1.
        return updateBo(document, connection);
    }

    public WorkflDocument loadDocument(final Long workflowDocumentId, final boolean withAll, final Connection conn)
            throws StatusException, SQLException {
        // A null ID is refused before any query, in both the full branch and the light branch.
        if (workflowDocumentId == null) {
            throw new StatusException("Cannot get workflow document. WorkflowDocumentId is null.");
        }

        if (withAll) {
            // For full loads a TrackedConnection is reset before reading; any other connection
            // type is used as it is.
            if (conn instanceof TrackedConnection)
            {
                ((TrackedConnection) conn).reset();
            }

            // The row is loaded in full, and its two content fields are then replaced with what
            // the read helpers return: the file contents when the text or location path is set,
            // otherwise the arrays already on the row.
            final WorkflDocument document = findById(workflowDocumentId, conn);

            try {
                document.setDocumentContent(readDocumentData(document));
                document.setPdfContent(readSignatureData(document));
            } catch (StatusException e) {
                // The status code of the read failure is kept; only the message gains the document
                // ID.
                throw new StatusException(e.getStatus(), "Could not read the workflow revision document or signature with ID " + document.getId() + ": " +
                    e.getMessage(), e);
            }

            return document;
        } else {
            // The light branch queries by ID with newPattern attached as the pattern, which leaves
            // the three content arrays unset.
            final WorkflDocument example = new WorkflDocument();
            example.setId(workflowDocumentId);
            example.setPattern(newPattern());

            final List<WorkflDocument> documentList = findByExample(example, conn);

            // No match gives null rather than an exception, and more than one match fails with
            // status 115, so callers get at most one object.
            if (documentList.isEmpty()) {
                return null;
            } else if (documentList.size() > 1) {
                throw new StatusException(115, "Found " + documentList.size() + " instances of WorkflDocument in database for ID '" +
                    workflowDocumentId + "'. Must bve exactly 1.");
            } else {
                return documentList.get(0);
            }
        }
    }

    public List<WorkflDocument> findByPatternId(@NotNull final Long workflowDocPatternId, final Connection conn)
            throws SQLException {
        // A null ID fails here with a NullPointerException, unlike the StatusException used by
        // loadDocument for the same case.
        Objects.requireNonNull(workflowDocPatternId, "Cannot retrieve WorkflDocument. Given patternID must not be null.");
        WorkflDocument bo = new WorkflDocument();
        bo.setWorkflDocPatternId(workflowDocPatternId);
        // The names are copied into an ArrayList because the fixed-size list from Arrays.asList
        // would throw on removeAll once it matched an element.
        List<String> defaultGroup = new ArrayList<>(Arrays.asList(bo.defAttributes()));
        // These three names are the attribute names updateDocument uses for the content arrays, so
        // the rows come back without file content.
        defaultGroup.removeAll(Arrays.asList("document", "signature", "origDocument"));        // Exclude
        return findByAttributes(bo, defaultGroup.toArray(new String[0]), conn);
    }

    public static byte[] readDocumentData(final WorkflDocumentView document) throws StatusException {
        // Integer.MAX_VALUE means no limit, and readBytes logs such a call as a complete read.
        return readDocumentData(document, Integer.MAX_VALUE);
    }

    public static byte[] readDocumentData(final WorkflDocumentView document, final int maxLength)
            throws StatusException {
        // Document content is read from the signature text path when it is set, otherwise taken
        // from the documentContent array.
        return readBytes(document, document.getSignatureText(), document.getDocumentContent(), maxLength);
    }

    public static byte[] readOriginalData(final WorkflDocumentView document) throws StatusException {
        return readOriginalData(document, Integer.MAX_VALUE);
    }

    public static byte[] readOriginalData(final WorkflDocumentView document, final int maxLength)
            throws StatusException {
        // Original data comes from the signature hash path or from the signatureContent array;
        // copyRevisions uses it to fill its copies.
        return readBytes(document, document.getSignatureHash(), document.getSignatureContent(), maxLength);
    }

    public static byte[] readSignatureData(final WorkflDocumentView document) throws StatusException {
        return readSignatureData(document, Integer.MAX_VALUE);
    }

    public static byte[] readSignatureData(final WorkflDocumentView document, final int maxLength)
            throws StatusException {
        // Signature data comes from the signature location path or from the pdfContent array.
        return readBytes(document, document.getSignatureLocation(), document.getPdfContent(), maxLength);
    }

    /**
     * maxLength limits only file reads: when the path is null the array is returned whole and may
     * be null. For example, a null path with a 5,000-byte array and maxLength 10 still yields all
     * 5,000 bytes.
     */
    private static byte[] readBytes(final WorkflDocumentView document, final String signaturePath,
            final byte[] blobData, final int maxLength) throws StatusException {
        if (null != signaturePath) {
            Logger.logVerbose("Reading the " +
                (maxLength == Integer.MAX_VALUE ? "complete" : "first " + maxLength + " bytes of the") +
                " data of workflow document with ID " + document.getDocumentId() + " from " +
                signaturePath + " into a byte array.");
            try {
                return FileUtil.readFile(signaturePath, maxLength);
            } catch (IOException ex) {
                // Any I/O failure becomes status 4037, with the document ID and path in the
                // message and the cause kept.
                throw new StatusException(4037, "Could not read the data of workflow document with ID " +
                    document.getDocumentId() + " from " + signaturePath + ": " + ex.getMessage(), ex);
            }
        } else {
            return blobData;
        }
    }

    /**
     * Builds one unsaved copy per document of the portfolio; nothing is written to the database
     * here, and the caller gets a non-null list, empty when no rows match.
     */
    @NotNull
    public List<WorkflDocument> copyRevisions(final Long createPortId, final Connection conn)
            throws SQLException, StatusException {
        if (createPortId == null) {
            throw new StatusException("Portfolio ID must not be null.");
        }

        final List<WorkflDocument> docList = new ArrayList<>();
        final WorkflDocument example = new WorkflDocument();
        example.setPortfolioId(createPortId);

        for (final WorkflDocument sourceDoc : findByExample(example, conn)) {
            final WorkflDocument cloneDoc = new WorkflDocument();
            // The copy takes getDocumentId as its ID rather than getId.
            cloneDoc.setId(sourceDoc.getDocumentId());
            cloneDoc.setPortfolioId(sourceDoc.getPortfolioId());
            cloneDoc.setDocumentType(1);
            cloneDoc.setWorkflowDocIndex(sourceDoc.getWorkflowDocIndex());
            cloneDoc.setWorkflDocPatternId(sourceDoc.getWorkflDocPatternId());
            // Both the text path and the hash path of the copy point at the source's hash path, so
            // its document data and original data read from the same file.
            cloneDoc.setSignatureText(sourceDoc.getSignatureHash());
            cloneDoc.setSignatureHash(sourceDoc.getSignatureHash());
            cloneDoc.setSigned(false);
            cloneDoc.setActive(true);

            // The source's original content, read from its hash file or its signatureContent
            // array, fills both content fields of the copy.
            final byte[] oriDocument = readOriginalData(sourceDoc);
            cloneDoc.setSignatureContent(oriDocument);
            cloneDoc.setDocumentContent(oriDocument);
            cloneDoc.setFileName(sourceDoc.getDocumentName());
            cloneDoc.setDocumentName(sourceDoc.getDocumentName());
            cloneDoc.setCreationDate(sourceDoc.getCreationDate());
            cloneDoc.setModificationDate(new Date());

            // When the original content is null, reading its length throws; the exception is
            // logged and the size stays 0.
            Long contentsize = 0L;

            try {
                contentsize = (long) oriDocument.length;
            } catch (NullPointerException e) {
                Logger.logException(e);
            }

            cloneDoc.setDocumentSize(contentsize);
            docList.add(cloneDoc);
        }

        return docList;
    }

    public void updateDocumentData(final Long workflDocumentId, final byte[] uploadFileData,
            final Connection conn) throws StatusException, IOException, SQLException {
        // Both arguments are checked before the lookup; an empty array passes and gives a size of
        // 0.
        if (workflDocumentId == null) {
            throw new StatusException("Cannot update document data in workflow document. " + "Workflow document ID is null.");
        }

        if (uploadFileData == null) {
            throw new StatusException("Cannot update document data in workflow document. " + "Document data is null.");
        }

        // Clearing the hash and location paths on the loaded copy leaves only the text path for
        // updateDocument to act on, so only the document file or blob changes.
        final WorkflDocument oldDocument = findById(workflDocumentId, conn);
        oldDocument.setSignatureHash((String) null);
        oldDocument.setSignatureLocation(null);

        final WorkflDocument newDocument = new WorkflDocument();
        // If the row has no text path, the new bytes stay in documentContent and go to replaceBo
        // as an array.
        newDocument.setDocumentContent(uploadFileData);
        newDocument.setDocumentSize((long) uploadFileData.length);
        updateDocument(newDocument, oldDocument, conn);
    }

    public void revokeDocument(final @NotNull Long userId, final @NotNull Long docId,
            final @NotNull DocumentTypeResolver reason, String revReason, final Connection conn)
            throws StatusException, SQLException, BoException {
        // Only docId is checked here; reason must also be non-null because its code is read below.
        Objects.requireNonNull(docId, "Cannot revoke workflow document. Workflow document ID is null.");

        final WorkflDocument document = findById(docId, conn);

        // A document that already has a revoke time cannot be revoked again, so the user and
        // reason of the first revoke are kept.
        if (document.getRevokedAt() != null) {
            throw new StatusException("Cannot revoke workflow document. " + "Workflow document is already revoked.");
        }

        // The ID-only object selects the row, and the new object carries only the four revoke
        // fields.
        final WorkflDocument oldDocument = new WorkflDocument();
        oldDocument.setId(docId);
        final WorkflDocument newDocument = new WorkflDocument();
        newDocument.setRevokedBy(userId);
        newDocument.setRevokedAt(new Date());
        newDocument.setRevokeComment(revReason);
        newDocument.setRevokeReason(reason.getCode());
        long res = replaceBo(newDocument, oldDocument, conn);

        // Any count other than 1, including 0, raises an error after the update statement has
        // already run.
        if (res != 1) {
            throw new StatusException(
                "Found " + res + " rows to revoke for workflow document with ID " + docId + ". Exactly one expected.");
        }
    }

    public void undoRevoke(final @NotNull Long userId, final @NotNull Long workflowDocumentId,
            final Connection conn) throws StatusException, SQLException, LookupException {
        Objects.requireNonNull(workflowDocumentId, "Cannot undo revoke workflow document. Workflow document ID is null.");

        final WorkflDocument workflowDocument = findById(workflowDocumentId, conn);

        // The permanent-revoke check runs second, so a document that was never revoked reports
        // "not revoked".
        if (workflowDocument.getRevokedAt() == null) {
            throw new StatusException("Cannot undo revoke workflow document. " + "Workflow document is not revoked.");
        }

        if (workflowDocument.isPermanentlyRevoked()) {
            throw new StatusException("Cannot undo revoke workflow document. " +
                "Workflow document is permanently revoked.");
        }

        // The four revoke fields are cleared on the fully loaded object, and updateBo then writes
        // that object back.
        workflowDocument.setRevokedBy((Long) null);
        workflowDocument.setRevokedAt((Date) null);
        workflowDocument.setRevokeComment(null);
        workflowDocument.setRevokeReason(null);

        long res = updateBo(workflowDocument, conn);

        if (res != 1) {
            throw new StatusException(
                "Found " + res + " rows to undo revoke for workflow document with ID " + workflowDocumentId + ". Exactly one expected.");
        }
    }

    /**
     * Writes new content to files for each path the old document has, then applies newDocument to
     * the row that has oldDocument's ID.
     */
    public long updateDocument(@NotNull final WorkflDocument newDocument, @NotNull final WorkflDocument oldDocument, final Connection conn)
            throws StatusException {
        Objects.requireNonNull(oldDocument, "Old document must not be null.");
        Objects.requireNonNull(newDocument, "New document must not be null.");
        List<String> fields = new ArrayList<>();

        // Each check pairs an old path with the matching new array and attribute name: hash with
        // signatureContent as origDocument, text with documentContent as document, location with
        // pdfContent as signature.
        if (oldDocument.getSignatureHash() != null) {
            replaceFile(oldDocument.getSignatureHash(), newDocument.getSignatureContent(),
                newDocument::setSignatureHash, newDocument::setSignatureContent, fields,
                "origDocument");
        }

        if (oldDocument.getSignatureText() != null) {
            replaceFile(oldDocument.getSignatureText(), newDocument.getDocumentContent(),
                newDocument::setSignatureText, newDocument::setDocumentContent, fields,
                "document");
        }

        if (oldDocument.getSignatureLocation() != null) {
            replaceFile(oldDocument.getSignatureLocation(), newDocument.getPdfContent(),
                newDocument::setSignatureLocation, newDocument::setPdfContent, fields,
                "signature");
        }

        // Field names are set only when at least one file was written; otherwise newDocument goes
        // to replaceBo without them.
        if (!fields.isEmpty()) {
            newDocument.setFieldNames(fields.toArray(new String[0]));
        }

        try {
            final WorkflDocument docQuery = new WorkflDocument();
            docQuery.setId(oldDocument.getId());
            // An UncheckedIOException from replaceFile is not in the catch list below and leaves
            // this method unwrapped.
            final long res = replaceBo(newDocument, docQuery, conn);

            // This StatusException is also caught below, so its message arrives prefixed with
            // "Could not update document in database".
            if (res != 1) {
                throw new StatusException("Found " + res + " rows to update for document with ID " +
                    oldDocument.getId() + ". Exactly one expected.");
            }
            return res;
        } catch (final BoException | SQLException | StatusException e) {
            throw new StatusException("Could not update document in database: " + e.getMessage(), e);
        }
    }

    /**
     * Writes newContent to a path derived from oldPath, then points the new document at that path,
     * empties its array and records the attribute name.
     */
    private final void replaceFile(@NotNull final String oldPath, final byte[] newContent,
            final Consumer<String> setterPath, final Consumer<byte[]> setterContent,
            final List<String> fields, final String attrName) {
        Objects.requireNonNull(oldPath, "Old file name must not be null.");
        // Every ".tmp" becomes "u.tmp", so "/s/a.tmp" becomes "/s/au.tmp"; a path without ".tmp"
        // comes back unchanged, and the old file itself is written.
        final String newPath = oldPath.replace(".tmp", "u.tmp");
        try {
            SecureFileUtil.writeFile(newPath, newContent);
        } catch (IOException e) {
            // The method declares no checked exceptions, so the IOException leaves as an
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
        setterPath.accept(newPath);
        // Clearing the array after the write leaves only the path on the new document, so the
        // bytes are not carried in the row as well.
        setterContent.accept(null);
        fields.add(attrName);
    }

    public void updateSignatureData(final Long workflDocumentId, final byte[] uploadFileData,
            final Connection conn) throws StatusException, IOException, SQLException {
        if (workflDocumentId == null) {
            throw new StatusException("Cannot update signature data in workflow document. " + "Workflow document ID is null.");
        }

        if (uploadFileData == null) {
            throw new StatusException("Cannot update signature data in workflow document. " + "Signature data is null.");
        }

        // Clearing the hash and text paths leaves only the location path, so only the signature
        // file or the pdfContent changes.
        final WorkflDocument oldDocument = findById(workflDocumentId, conn);
        oldDocument.setSignatureHash((String) null);
        oldDocument.setSignatureText(null);

        final WorkflDocument newDocument = new WorkflDocument();
        newDocument.setPdfContent(uploadFileData);
        // The upload length goes into signatureSize, not documentSize.
        newDocument.setSignatureSize((long) uploadFileData.length);
        updateDocument(newDocument, oldDocument, conn);
    }

    public void deletePortfolioDocuments(@NotNull final Long portfolioId, final Connection connection)
            throws StatusException, SQLException {
        Objects.requireNonNull(portfolioId, "Cannot delete WorkflDocument entries. Portfolio ID is null.");
        // The helper DAOs share this instance's context and session and act on the same
        // connection.
        WorkflDocumentDao2 docDao = new WorkflDocumentDao2(context, session);
        WflPfDocSigAnnotDao sigAnnotDao = new WflPfDocSigAnnotDao(context, session);
        DocAccessDao docAccessDao = new DocAccessDao(context, session);
        StepAccessDao chAccessDao = new StepAccessDao(context, session);
        WorkflPfDocChLogDao docChLogDao = new WorkflPfDocChLogDao(context, session);

        // The pattern names the ID and the three path attributes and sets none of the content
        // arrays.
        final WorkflDocument exPattern = new WorkflDocument();
        exPattern.setId(1L);
        exPattern.setSignatureLocation("");
        exPattern.setSignatureText("");
        exPattern.setSignatureHash("");
        WorkflDocument example = new WorkflDocument();
        example.setPortfolioId(portfolioId);
        example.setPattern(exPattern);
        List<WorkflDocument> deleteDocs = docDao.findByExample(example, connection);

        // With no documents found, the dependent deletes are skipped, but the final WorkflDocument
        // delete still runs.
        if (!deleteDocs.isEmpty()) {
            Map<Long, WorkflDocument> docMap = indexById(deleteDocs);
            long c1 = 0; // Number of deleted WorkflPfRefuse objects

            try {
                // Delete all files and blob data of the WorkflDocument in the portfolio.
                DocumentStoreCleaner.deleteDocuments(docMap.values());
            } catch (ErrorCodeException e) {
                // Store cleanup runs before any row delete, so its failure stops the method before
                // this method has removed any row.
                throw new StatusException("Cannot delete portfolio document in store: " + e.getMessage(), e);
            }

            try {
                final WorkflPfRefuseDao refuseDao = new WorkflPfRefuseDao(context, session);

                // Refuse rows are deleted one document at a time, and the counts are summed into
                // c1.
                for (Long workflDocumentId : docMap.keySet()) {
                    c1 += refuseDao.deleteByWorkflDocumentId(workflDocumentId, connection);
                }
            } catch (QbePatternConditionException | SQLException | StatusException e) {
                throw new StatusException("Cannot delete WflPfRefuse entries: " + e.getMessage(), e);
            }
            Logger.logVerbose("Deleted " + c1 + " entries from WflPfRefuse for portfolio ID " + portfolioId + " for document ids " + docMap.keySet());

            long c2 = 0L;

            try {
                WflPfDocSigAnnot pfDocSigAnnot = new WflPfDocSigAnnot();
                // Signature annotation rows and, below, access rows are removed with a single IN
                // condition over all the document IDs.
                pfDocSigAnnot.setQbeIn("workflDocumentId", Types.VARCHAR, docMap.keySet());
                c2 = sigAnnotDao.deleteBoCount(pfDocSigAnnot, connection);
            } catch (BoException | SQLException | StatusException e) {
                throw new StatusException("Cannot delete WorkflPfDocSigAnno entries: " + e.getMessage(), e);
            }

            Logger.logVerbose("Deleted " + c2 + " entries from WorkflPfDocSigAnno for portfolio ID " + portfolioId + " for document ids " + docMap.keySet());

            long c3 = 0L;

            try {
                WorkflPfDocAccess pfDocAccess = new WorkflPfDocAccess();
                pfDocAccess.setQbeIn("workflDocumentId", Types.VARCHAR, docMap.keySet());
                c3 = docAccessDao.deleteBoCount(pfDocAccess, connection);
            } catch (BoException | SQLException | StatusException e) {
                throw new StatusException("Cannot delete WorkflPfDocAccess entries: " + e.getMessage(), e);
            }

            Logger.logVerbose("Deleted " + c3 + " entries from WorkflPfDocAccess for portfolio ID " + portfolioId + " for document ids " + docMap.keySet());

            long c4 = 0L;
            long c5 = 0L;

            // pfDocCheck matches check rows by document ID and also serves as the subquery for the
            // log rows. Logs are deleted first, because once the checks are gone the subquery
            // would find no IDs and the log rows would remain.
            try {
                WorkflPfDocCheck pfDocCheck = new WorkflPfDocCheck();
                WorkflPfDocCheck pfDocCheckExPattern = new WorkflPfDocCheck();
                // The pattern on the check query names only the ID attribute.
                pfDocCheckExPattern.setId(0L);
                pfDocCheck.setPattern(pfDocCheckExPattern);
                pfDocCheck.setQbeIn("workflDocumentId", Types.VARCHAR, docMap.keySet());
                pfDocCheck.setBoClassName(WorkflPfDocCheck.class.getSimpleName());
                WorkflPfDocChLog docChLog = new WorkflPfDocChLog();
                docChLog.setQbeIn("workflPfDocCheckId", Types.VARCHAR, pfDocCheck);
                c4 = docChLogDao.deleteBoCount(docChLog, connection);
                c5 = chAccessDao.deleteBoCount(pfDocCheck, connection);
            } catch (BoException | SQLException | StatusException e) {
                throw new StatusException("Cannot delete WorkflPfDocCheck and WorkflPfDocChLog entries: " +
                    e.getMessage(), e);
            }

            Logger.logVerbose("Deleted " + c4 + " entries from WorkflPfDocChLog for portfolio ID " +
                portfolioId + " for document ids " + docMap.keySet());
            Logger.logVerbose("Deleted " + c5 + " entries from WorkflPfDocCheck for portfolio ID " +
                portfolioId + " for document ids " + docMap.keySet());
        }

        // This delete matches on portfolio ID alone, independent of the list loaded above.
        WorkflDocument patternDoc = new WorkflDocument();
        patternDoc.setPortfolioId(portfolioId);
        final long c6 = deleteBoCount(patternDoc, connection);
        Logger.logVerbose("Deleted " + c6 + " entries from WorkflDocument for portfolio ID '" + portfolioId + "'.");
    }

    public void deleteDocument(Long workflDocumentId, final Connection connection)
            throws StatusException, SQLException {
        // The row is loaded first so that the store cleanup sees its data; the count returned by
        // the row delete is not checked.
        final WorkflDocument document = findById(workflDocumentId, connection);

        try {
            // Delete the files and blob data of the WorkflDocument in the store.
            DocumentStoreCleaner.deleteDocument(document);
        } catch (ErrorCodeException e) {
            throw new StatusException("Cannot delete portfolio document with ID '" + workflDocumentId +
                "' in store: " + e.getMessage(), e);
        }

        final WorkflDocument example = new WorkflDocument();
        example.setId(workflDocumentId);
        deleteBoCount(example, connection);
    }

    /**
     * Detaches every document matching the given example from its pattern, with one replaceBo per
     * row keyed by ID, and records the current user as the one who changed it.
     */
    final void deletePatternDocuments(@NotNull final WorkflDocument docPatternToDelete,
            final Connection connection) throws SQLException, BoException, StatusException {
        Objects.requireNonNull(docPatternToDelete, "Cannot delete doc pattern in WorkflDocument. Given WorkflDocument must not be null.");

        for (final WorkflDocument documentWithOldPatternID : findByExample(docPatternToDelete, connection)) {
            final WorkflDocument oldWorkflDocumentID = new WorkflDocument();
            oldWorkflDocumentID.setId(documentWithOldPatternID.getId());
            // The pattern attribute is both listed as a null attribute and set to null on the
            // object that replaceBo writes.
            documentWithOldPatternID.setNullAttributes(new String[]{"workfldocpatternid"});
            documentWithOldPatternID.setWorkflDocPatternId((Long) null);
            documentWithOldPatternID.setChangedBy(this.getUserId().getUserIdId());
            replaceBo(documentWithOldPatternID, oldWorkflDocumentID, connection);
        }
    }

    /**
     * Defaults withAccess to true, so access records are attached.
     */
    @NotNull
    public List<WorkflDocument> listByPortfolio(final Long portfolioId, final boolean withAll, final Connection conn)
            throws StatusException, SQLException {
        return listByPortfolio(portfolioId, withAll, true, conn);
    }

    @NotNull
    public List<WorkflDocument> listByPortfolio(final Long portfolioId, final boolean withAll, final boolean withAccess,
            final Connection conn) throws StatusException, SQLException {
        if (portfolioId == null) {
            throw new StatusException("Cannot get entries from WorkflDocument. Portfolio ID is null.");
        }

        WorkflDocument queryDoc = new WorkflDocument();
        queryDoc.setPortfolioId(portfolioId);
        // Results are sorted by workflowDocIndex in ascending order.
        queryDoc.setOrderBy("workflowDocIndex ASC");

        // withAll resets a TrackedConnection and queries without a pattern; otherwise newPattern
        // is attached, whose content arrays are unset.
        if (withAll) {
            if (conn instanceof TrackedConnection)
            {
                ((TrackedConnection) conn).reset();
            }
        } else {
            queryDoc.setPattern(newPattern());
        }

        List<WorkflDocument> documentList = findByExample(queryDoc, conn);

        if (withAccess) {
            // Access records are attached before any content is read; for an empty list
            // attachAccessRecords does nothing.
            attachAccessRecords(documentList, portfolioId, conn);
        }

        // With withAll all three content fields are overwritten, and a file is used wherever its
        // path is set. The first read failure aborts the whole list but keeps the status code.
        if (withAll && !documentList.isEmpty()) {
            for (final WorkflDocument document : documentList) {
                try {
                    final int maxLength = Integer.MAX_VALUE;
                    document.setDocumentContent(readDocumentData(document, maxLength));
                    document.setPdfContent(readSignatureData(document, maxLength));
                    document.setSignatureContent(readOriginalData(document, maxLength));
                } catch (StatusException e) {
                    throw new StatusException(e.getStatus(), "Could not read the workflow document or signature with ID " + document.getId() +
                        " for portfolio with ID " + portfolioId + " : " + e.getMessage(), e);
                }
            }
        }

        return documentList;
    }

    public void forEachDocument(Long portfolioId, Consumer<WorkflDocument> docConsumer, Connection conn)
            throws StatusException, SQLException {
        if (portfolioId == null) {
            throw new StatusException("Cannot get entries from WorkflDocument. Portfolio ID is null.");
        }

        WorkflDocument queryDoc = new WorkflDocument();
        queryDoc.setPortfolioId(portfolioId);
        // Streams rows to the consumer through forEachBo with newPattern attached, with no
        // ordering and no content reads.
        queryDoc.setPattern(newPattern());

        forEachBo(queryDoc, docConsumer, conn);
    }

    public Map<Long, List<WorkflDocument>> groupByPortfolios(final Collection<Long> portfolioIds, final boolean withAll, final Connection conn)
            throws StatusException, SQLException {
        if (CollectionUtils.isNullOrEmpty(portfolioIds)) {
            throw new StatusException("Cannot get entries from WorkflDocument. Portfolio ID set is null or empty.");
        }

        // Split the portfolio IDs into partitions of at most 1000 entries,
        // each of which is queried with one SQL IN clause.
        final List<Set<Long>> docationIdPartitions = CollectionUtils.partition(portfolioIds, 1000);
        // For example, 2,500 IDs give at least three queries. putAll keys the map by portfolio, so
        // a key returned by two partitions would keep only the later list.
        final Map<Long, List<WorkflDocument>> groupedDocuments = new HashMap<>();

        for (final Set<Long> docationIdPartition : docationIdPartitions) {
            groupedDocuments.putAll(groupByPortfolioIds(docationIdPartition, withAll, conn));
        }

        // Portfolios without documents get no key in the result.
        return groupedDocuments;
    }

    public Map<Long, List<WorkflDocument>> groupByPortfolioIds(final Collection<Long> portfolioIds, final boolean withAll, final Connection connection)
            throws StatusException, SQLException {
        if (CollectionUtils.isNullOrEmpty(portfolioIds)) {
            throw new StatusException("Cannot get entries from WorkflDocument. Portfolio ID set is null or empty.");
        }

        // The 1000 limit matches the partition size used by groupByPortfolios.
        if (portfolioIds.size() > 1000) {
            throw new StatusException("Cannot get entries from WorkflDocument. Portfolio ID set has more than 1000 items.");
        }

        final WorkflDocument queryDoc = new WorkflDocument();
        queryDoc.setOrderBy("workflowDocIndex ASC");

        try {
            // PortfolioId is matched with an IN list of the given IDs.
            queryDoc.setQbeIn("PortfolioId", Types.VARCHAR, portfolioIds);
        } catch (BoException e) {
            throw new StatusException("Cannot set QBE IN pattern for workflow step pattern: " + e.getMessage(), e);
        }

        if (withAll) {
            if (connection instanceof TrackedConnection)
            {
                ((TrackedConnection) connection).reset();
            }
        } else {
            queryDoc.setPattern(newPattern());
        }

        final List<WorkflDocument> docList = findByExample(queryDoc, connection);
        final Map<Long, List<WorkflDocument>> groupedDocs = new HashMap<>();

        // Content is read per document while grouping, so a single read failure means no map is
        // returned.
        for (final WorkflDocument document : docList) {
            if (withAll) {
                try {
                    final int maxLength = Integer.MAX_VALUE;
                    document.setDocumentContent(readDocumentData(document, maxLength));
                    document.setPdfContent(readSignatureData(document, maxLength));
                    document.setSignatureContent(readOriginalData(document, maxLength));
                } catch (StatusException e) {
                    throw new StatusException(e.getStatus(), "Could not read the workflow document or signature with ID " + document.getId() +
                        " for portfolio with ID " + document.getPortfolioId() + " : " + e.getMessage(), e);
                }
            }

            // Documents are appended in result order, so each portfolio's list keeps the
            // workflowDocIndex order of the query.
            groupedDocs.computeIfAbsent(document.getPortfolioId(), key -> new ArrayList<>()).add(document);
        }

        return groupedDocs;
    }

    /**
     * Maps each portfolio of the organization to its documents with one query, using a portfolio
     * subquery instead of loading the portfolios.
     */
    public Map<Long, List<WorkflDocument>> groupByOrganization(@NotNull final Long organizationId,
            final Connection connection) throws StatusException, SQLException {
        Objects.requireNonNull(organizationId, "Cannot get entries from WorkflDocument for portfolios in org. OrgId is null.");

        // Find all Portfolios in organization
        final WorkflPortfolio patternPf = new WorkflPortfolio();
        // The portfolio pattern names only the ID attribute, and the entity name is set so the
        // object can act as a subquery.
        patternPf.setId(1L);

        final WorkflPortfolio examplePortfolio = new WorkflPortfolio();
        examplePortfolio.setOrgId(organizationId);
        examplePortfolio.setPattern(patternPf);
        examplePortfolio.setEntityName(WorkflPortfolio.class.getSimpleName());

        // Load all documents of the found portfolios
        final WorkflDocument queryDoc = new WorkflDocument();
        queryDoc.setOrderBy("workflowDocIndex ASC");
        // Content is never read here, unlike groupByPortfolioIds with withAll; portfolios without
        // documents get no key.
        queryDoc.setPattern(newPattern());

        try {
            queryDoc.setQbeIn("PortfolioId", Types.VARCHAR, examplePortfolio);
        } catch (BoException e) {
            throw new StatusException("Cannot set QBE IN pattern for workflow step pattern: " + e.getMessage(), e);
        }

        final List<WorkflDocument> docList = findByExample(queryDoc, connection);
        final Map<Long, List<WorkflDocument>> groupedDocs = new HashMap<>();

        for (final WorkflDocument document : docList) {
            groupedDocs.computeIfAbsent(document.getPortfolioId(), key -> new ArrayList<>()).add(document);
        }

        return groupedDocs;
    }

    /**
     * Loads the access rows for all documents of the portfolio in one query and attaches each row
     * to the matching document in the list.
     */
    private final void attachAccessRecords(final List<WorkflDocument> documentList, @NotNull final Long portfolioId,
            final Connection conn) throws StatusException, SQLException {
        if (!CollectionUtils.isNullOrEmpty(documentList)) {
            final Map<Long, WorkflDocument> documentMap = new HashMap<>();

            for (WorkflDocument document : documentList) {
                // Documents are indexed by ID; if an ID appears twice, only the last of those
                // documents receives access records.
                documentMap.put(document.getId(), document);
            }

            final WorkflDocument pfDocQB = newPortfolioPattern(portfolioId);

            final WorkflPfDocAccess qbeAccess = new WorkflPfDocAccess();           // Access QBE example object

            try {
                // The IN condition uses the portfolio's document IDs through newPortfolioPattern
                // as a subquery, not the IDs taken from documentList.
                qbeAccess.setQbeIn("WorkflDocumentId", Types.VARCHAR, pfDocQB);
            } catch (BoException e) {
                throw new StatusException("Cannot set QBE IN pattern for workflow portfolio document access pattern: " + e.getMessage(), e);
            }

            final DocAccessDao docAccessDao = new DocAccessDao(context, session);
            final List<WorkflPfDocAccess> accessList = docAccessDao.findByExample(qbeAccess, conn);

            for (final WorkflPfDocAccess access : accessList) {
                final WorkflDocument document = documentMap.get(access.getWorkflDocumentId());

                // Access rows whose document is not in the list are skipped.
                if (document != null) {
                    document.addAccess(access);
                }
            }
        }
    }

    /**
     * Builds a query object for the portfolio's documents whose pattern names only the ID, with
     * the class name set so setQbeIn can use it as a subquery.
     */
    @NotNull
    public static WorkflDocument newPortfolioPattern(final Long portfolioId) {
        Objects.requireNonNull(portfolioId, "Given portfolioId must not be null.");
        final WorkflDocument patternDoc = new WorkflDocument();
        patternDoc.setId(1L);
        final WorkflDocument pfDocQB = new WorkflDocument();
        pfDocQB.setPattern(patternDoc);
        pfDocQB.setBoClassName(WorkflDocument.class.getSimpleName());
        pfDocQB.setPortfolioId(portfolioId);

        return pfDocQB;
    }

    public Set<Long> findIds(final Long portfolioId, final Connection conn)
            throws StatusException, SQLException {
        if (portfolioId == null) {
            throw new StatusException("Cannot get workflow document ids from WorkflDocument. Portfolio ID is null.");
        }

        // The pattern names only the ID, so the query loads IDs for extractIdSet to collect into a
        // set.
        final WorkflDocument queryDoc = new WorkflDocument();
        queryDoc.setPortfolioId(portfolioId);
        final WorkflDocument exPattern = new WorkflDocument();
        exPattern.setId(1L);

        queryDoc.setPattern(exPattern);

        final List<WorkflDocument> resDocList = findByExample(queryDoc, conn);

        return extractIdSet(resDocList);
    }

    /**
     * Counts the portfolio's rows with an ID-only pattern, without loading them.
     */
    public long countDocuments(final Long portfolioId, final java.sql.Connection conn)
            throws StatusException, SQLException {
        if (portfolioId == null) {
            throw new StatusException("Cannot get number of from WorkflDocument in WorkflowPortfolio. Portfolio ID is null.");
        }

        final WorkflDocument exPattern = new WorkflDocument();
        exPattern.setId(1L);

        final WorkflDocument exDoc = new WorkflDocument();
        exDoc.setPortfolioId(portfolioId);
        exDoc.setPattern(exPattern);

        return countRows(exDoc, conn);
    }

    /**
     * Sets a non-null value on each listed attribute except the three content arrays, and all
     * dates share one timestamp. The light queries attach this object as their pattern.
     */
    public static WorkflDocument newPattern() {
        final Date now = new Date();
        final WorkflDocument bo = new WorkflDocument();
        bo.setId(1L);
        bo.setWorkflDocPatternId(1L);
        bo.setWorkflowDocIndex(1);
        bo.setPortfolioId(1L);
        bo.setReferenceId(1L);
        bo.setDocumentType(1);
        bo.setTitle("");
        bo.setDescription("");
        bo.setDocumentName("");
        bo.setFileName("");
        bo.setSignatureText("");
        bo.setDocumentSize(1L);
        bo.setRemark("");
        bo.setSignatureLocation("");
        bo.setSignatureSize(1L);
        bo.setDescription("");
        bo.setActive(true);
        bo.setCreationDate(now);
        bo.setModificationDate(now);
        bo.setChangedBy(1L);
        bo.setSigned(true);
        bo.setUploadDate(now);
        bo.setRevokedBy(1L);
        bo.setRevokedAt(now);
        bo.setRevokeComment("");
        bo.setRevokeReason("");

        return bo;
    }

    /**
     * Builds a name-to-ID map from a light list without access records; an empty portfolio gives
     * null, not an empty map.
     */
    public Map<String, Long> nameToIdMap(Long portfolioId, Connection connection)
            throws StatusException, SQLException {
        List<WorkflDocument> list = listByPortfolio(portfolioId, false, false, connection);

        if (!list.isEmpty()) {
            return list.stream()
                .collect(Collectors.toMap(WorkflDocument::getDocumentName, Entity::getId, (one, two) -> {
                    Logger.logWarning("Duplicate document name in portfolio with ID '" + portfolioId + "' found: " + one);
                    return one;
                }));
        }
        return null;
    }

    /**
     * Returns the ID only when upsertBo leaves a different one: null before and 42 after returns
     * 42, while 42 before and 42 after returns null and logs a warning.
     */
    public Long saveDocument(final WorkflDocument document, final Connection connection)
            throws BoException, StatusException, SQLException {
        if (document == null) {
            throw new BoException("Document must not be null.");
        }

        Long documentId = document.getId();
        upsertBo(document, connection);

        if (document.getId() != null && !document.getId().equals(documentId)) {
            return document.getId();
        } else {
            Logger.logWarning("Could not safely return the new ID.");
            return null;
        }
    }

    /**
     * Sets referenceId to the given portfolioId on the row with documentId; the row's portfolioId
     * is left as it is and the update count is ignored.
     */
    public void moveDocument(Long documentId, Long portfolioId, Connection connection)
            throws BoException, StatusException, SQLException, LookupException {
        WorkflDocument targetDocument = new WorkflDocument();
        targetDocument.setId(documentId);
        WorkflDocument sourceDocument = new WorkflDocument();
        sourceDocument.setReferenceId(portfolioId);
        replaceBo(sourceDocument, targetDocument, connection);
    }

    /**
     * Matches rows whose referenceId equals the given value and whose document type is 3.
     */
    public List<WorkflDocument> listByStatus(Long portfolioId, Connection connection) throws SQLException {
        final WorkflDocument example = new WorkflDocument();
        example.setDocumentType(3);
        example.setReferenceId(portfolioId);
        return findByExample(example, connection);
    }

    /**
     * A null list sums to 0; each entry adds its sizeOf, which may read a file header.
     */
    public static long totalSize(List<? extends WorkflDocumentView> fileList) {
        long size = 0;

        if (fileList != null) {
            for (WorkflDocumentView document : fileList) {
                size += sizeOf(document);
            }
        }

        return size;
    }

    /**
     * Gets the size of a workflow revision file or a workflow document in bytes.
     * If the signature data (read from the signature location or taken from the
     * PDF content) is a PDF, the size is determined in this sequence:
     *
     * <ol>
     *  <li>If the signature location is a file path it uses the file length.</li>
     *  <li>If the PDF content is not null it uses the array length.</li>
     *  <li>If the signature size is not null it uses that BO size value.</li>
     * </ol>
     *
     * Otherwise:
     *
     * <ol>
     *  <li>If the signature text is a file path it uses the file length.</li>
     *  <li>If the document content is not null it uses the array length.</li>
     *  <li>If the document size is not null it uses that BO size value.</li>
     * </ol>
     *
     * If none of these applies, 0 is used.
     *
     * @param portfolioDocument The workflow document
     * @return Size in bytes.
     */
    public static long sizeOf(WorkflDocumentView portfolioDocument) {
        byte[] prefix = null;
        String path = portfolioDocument.getSignatureLocation();

        if (null != path) {
            try {
                // Only the first 10 bytes are read for the type check; if the read fails, the
                // error is logged and prefix stays null for that check.
                prefix = FileUtil.readFile(path, 10);
            } catch (IOException e) {
                Logger.logException(e);
                Logger.logError("Could not read the workflow document with ID " + portfolioDocument.getDocumentId() + " from " + path +
                    " to recognize its file type and to sum up its size: " + e.getMessage());
            }
        } else {
            // Without a location path, the PDF array itself is inspected.
            prefix = portfolioDocument.getPdfContent();
        }

        if (StringUtils.isPdf(prefix)) {
            if (null != path) {
                // File.length gives 0 for a missing file, so a path that no longer exists counts
                // as 0 bytes.
                return new File(path).length();
            } else if (portfolioDocument.getPdfContent() != null) {
                return portfolioDocument.getPdfContent().length;
            } else if (portfolioDocument.getSignatureSize() != null) {
                return portfolioDocument.getSignatureSize().intValue();
            }
        } else {
            // The non-PDF branch uses the text path and document fields even when a location path
            // was set but its header did not pass the check.
            if (null != portfolioDocument.getSignatureText()) {
                return new File(portfolioDocument.getSignatureText()).length();
            } else if (portfolioDocument.getDocumentContent() != null) {
                return portfolioDocument.getDocumentContent().length;
            } else if (portfolioDocument.getDocumentSize() != null) {
                return portfolioDocument.getDocumentSize().intValue();
            }
        }

        // Also reached when the PDF branch finds no path, no array and no size.
        return 0;
    }

    /**
     * Pairs the original data's size as the key with sizeOf as the value. The original size tries
     * the hash path, then signatureContent, then documentSize, and otherwise stays 0.
     */
    public static KeyValuePair<Long, Long> sizeAndLength(WorkflDocumentView view) {
        long oriSize = 0L;

        if (null != view.getSignatureHash()) {
            oriSize = new File(view.getSignatureHash()).length();
        } else if (view.getSignatureContent() != null) {
            oriSize = view.getSignatureContent().length;
        } else if (view.getDocumentSize() != null) {
            oriSize = view.getDocumentSize();
        }

        return KeyValuePair.of(Long.valueOf(oriSize), Long.valueOf(sizeOf(view)));
    }

    /**
     * For each document with PDF bytes, rewrites the PDF with the response text as its name and
     * stores it; endInvalid takes precedence over endValid.
     */
    public void applySignatures(List<WorkflDocument> documentList, HttpResponse httpResponse,
            boolean endValid, boolean endInvalid, Connection connection) {
        for (WorkflDocument document : documentList) {
            // PDF content takes precedence, documents without it use documentContent, and bytes
            // not recognized as PDF are skipped.
            boolean isSignature = document.getPdfContent() != null;
            byte[] documentBytes = isSignature ? document.getPdfContent() : document.getDocumentContent();

            if (StringUtils.isPdf(documentBytes)) {
                try {
                    PdfDocument2 pdfDocument = new PdfDocument2(documentBytes);

                    if (endInvalid) {
                        // The rewritten bytes are stored through updateSignatureData or
                        // updateDocumentData, and the in-memory field is then replaced so callers
                        // see the new bytes.
                        pdfDocument.setName(httpResponse.getContentAsString());
                        byte[] pdfContent = pdfDocument.toByteArray();

                        if (isSignature) {
                            updateSignatureData(document.getId(), pdfContent, connection);
                            document.setPdfContent(pdfContent);
                        } else {
                            updateDocumentData(document.getId(), pdfContent, connection);
                            document.setDocumentContent(pdfContent);
                        }
                    } else if (endValid) {
                        if (isSignature) {
                            // With endValid only signature PDFs that have signature fields but no
                            // signature yet are rewritten; 0 signatures and 2 fields qualifies, 1
                            // signature does not.
                            if ((pdfDocument.getSignatureCount() < 1) && (pdfDocument.getSignatureFieldCount() > 0)) {
                                pdfDocument.setName(httpResponse.getContentAsString());
                                byte[] pdfContent = pdfDocument.toByteArray();
                                updateSignatureData(document.getId(), pdfContent, connection);
                                document.setPdfContent(pdfContent);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure on one document is logged and the loop continues; rows already
                    // updated for earlier documents stay updated.
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Counts the portfolio's documents whose sealSigAnnotation is not null.
     */
    public long countSealed(Long portfolioId, Connection connection) throws SQLException {
        Objects.requireNonNull(portfolioId, "Cannot check number of document with seal position in the portfolio. PortfolioId is null.");

        final WorkflDocument exDoc = new WorkflDocument();
        exDoc.setPortfolioId(portfolioId);
        exDoc.setNotNullAttributes(new String[]{"sealSigAnnotation"});

        return countRows(exDoc, connection);
    }

    /**
     * Builds an unsaved document of type 4 from the response, with no ID or portfolio set; the
     * file name is also used as the document name.
     */
    public static WorkflDocument newSealDocument(HttpResponse response) {
        WorkflDocument sealDocument = new WorkflDocument();
        sealDocument.setDocumentContent(response.getContent());
        sealDocument.setDocumentSize(Long.valueOf(response.getSize()));
        sealDocument.setFileName(response.getFileName());
        sealDocument.setDocumentName(response.getFileName());
        sealDocument.setDocumentType(Integer.valueOf(4));
        return sealDocument;
    }

    /**
     * Built the same way as newSealDocument, but with document type 5.
     */
    public static WorkflDocument newStampDocument(HttpResponse response) {
        WorkflDocument stampDocument = new WorkflDocument();
        stampDocument.setDocumentContent(response.getContent());
        stampDocument.setDocumentSize(Long.valueOf(response.getSize()));
        stampDocument.setFileName(response.getFileName());
        stampDocument.setDocumentName(response.getFileName());
        stampDocument.setDocumentType(Integer.valueOf(5));
        return stampDocument;
    }
}
