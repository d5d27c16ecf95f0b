package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Selects the documents of a portfolio that a step may see or sign and names them, for the
 * downloads and mails of a portfolio.
 */
public final class PortfolioZipBuilder {

    /**
     * The role of the receiver of a download or mail in the portfolio; its name in lower case
     * forms the setting names (for example "invalidateDownloadDocuments_signer").
     */
    public enum PortfolioRole {
        STARTER, MANAGER, OBSERVER, SIGNER, EXTERNAL
    }

    /**
     * How the processing of a portfolio ended; its name in lower case forms the setting names
     * (for example "invalidateMailDocuments_cancel_signer").
     */
    public enum ProcessingOutcome {
        /** Finished (portfolio status 3 or 11). */
        REGULAR(3, 11),
        /** Canceled or rejected (status 4, 19 or 33). */
        CANCEL(4, 19, 33),
        /** Ended by an error (status 5, 8, 9, 25 or 41). */
        ERROR(5, 8, 9, 25, 41);

        private final int[] statusCodes;

        ProcessingOutcome(int... statusCodes) {
            this.statusCodes = statusCodes;
        }

        /**
         * The outcome of a portfolio status; null for a status that ends no processing.
         */
        public static ProcessingOutcome fromCode(int status) {
            // Statuses are searched in declaration order, so a code listed under two outcomes
            // would map to the first. An unlisted code gives null, which callers have to handle.
            for (ProcessingOutcome outcome : values()) {
                for (int code : outcome.statusCodes) {
                    if (code == status) {
                        return outcome;
                    }
                }
            }
            return null;
        }
    }

    private PortfolioZipBuilder() {
    }

    /**
     * The names of the documents, in their order; a document without a document name is named by
     * its name.
     */
    public static List<String> collectDocumentNames(List<? extends WorkflDocumentView> documents) {
        // A null list gives an empty list. A document with neither name adds null, so positions
        // still match the documents.
        List<String> names = new ArrayList<>();
        if (documents != null) {
            for (WorkflDocumentView document : documents) {
                String name = document.getDocumentName();
                names.add(name != null ? name : document.getName());
            }
        }
        return names;
    }

    /**
     * The documents the step may see (visibleOnly) and sign (signableOnly), as the access rules of
     * the portfolio's steps grant them. Without a step, or when the portfolio has no access rules
     * for the step, every document is kept.
     */
    public static <T extends WorkflDocumentView> List<T> filterDocuments(List<? extends T> documents, WorkflPortfolio portfolio,
            Long stepId, boolean visibleOnly, boolean signableOnly, AppContext context, Connection connection)
            throws StatusException, SQLException {
        List<T> result = new ArrayList<>();
        if (documents == null) {
            return result;
        }
        if (stepId == null) {
            result.addAll(documents);
            return result;
        }
        // Only the rules of this portfolio and step are read.
        WorkflPfDocAccess example = new WorkflPfDocAccess();
        example.setPortfolioId(portfolio.getPortfolioId());
        example.setStepId(stepId);
        List<WorkflPfDocAccess> rules = new DocAccessDao(context, null).findByExample(example, connection);
        // Without any rule for the step every document is kept. Once the step has at least one
        // rule, a document without a rule is dropped.
        if (rules.isEmpty()) {
            result.addAll(documents);
            return result;
        }
        Map<Long, WorkflPfDocAccess> byDocument = new HashMap<>();
        for (WorkflPfDocAccess rule : rules) {
            // With two rules for one document, the last one read wins.
            byDocument.put(rule.getDocumentId(), rule);
        }
        for (T document : documents) {
            WorkflPfDocAccess rule = byDocument.get(document.getId());
            if (rule == null) {
                continue;
            }
            // Only an explicit FALSE drops a document; a null flag lets it through.
            if (visibleOnly && Boolean.FALSE.equals(rule.getVisible())) {
                continue;
            }
            if (signableOnly && Boolean.FALSE.equals(rule.getSignable())) {
                continue;
            }
            result.add(document);
        }
        return result;
    }

    /**
     * Like {@link #filterDocuments}; with requireAccessEnabled set, a document whose access rule
     * for the step is switched off (accessEnabled false) is dropped as well.
     */
    public static <T extends WorkflDocumentView> List<T> filterDocumentsWithSignableOption(List<? extends T> documents,
            WorkflPortfolio portfolio, Long stepId, boolean visibleOnly, boolean signableOnly, boolean requireAccessEnabled,
            AppContext context, Connection connection) throws StatusException, SQLException {
        // Without requireAccessEnabled, a list or a step, this is plain filterDocuments.
        if (!requireAccessEnabled || documents == null || stepId == null) {
            return filterDocuments(documents, portfolio, stepId, visibleOnly, signableOnly, context, connection);
        }
        Map<Long, WorkflPfDocAccess> rules = loadRules(portfolio, stepId, context, connection);
        List<T> result = new ArrayList<>();
        for (T document : filterDocuments(documents, portfolio, stepId, visibleOnly, signableOnly, context, connection)) {
            WorkflPfDocAccess rule = rules.get(document.getId());
            // As with the other flags, only an explicit FALSE drops the document. A document
            // without a rule got here only because the step has no rules at all.
            if (rule != null && Boolean.FALSE.equals(rule.getAccessEnabled())) {
                continue;
            }
            result.add(document);
        }
        return result;
    }

    /**
     * The ids out of documentIds that the step may see (visibleOnly) and sign (signableOnly), in
     * their given order; ids of documents not in the portfolio are dropped. Without a step all
     * the portfolio's ids are kept.
     */
    public static List<Long> filterDocumentIds(WorkflPortfolio portfolio, Long stepId, List<Long> documentIds,
            boolean visibleOnly, boolean signableOnly, AbstractServerSession accessChecker, AppContext context,
            Connection connection) throws StatusException, SQLException {
        List<Long> result = new ArrayList<>();
        // Null or empty input returns at once, without reading the portfolio.
        if (documentIds == null || documentIds.isEmpty()) {
            return result;
        }
        List<WorkflDocument> documents = new WorkflDocumentDao2(context, null).listByPortfolio(portfolio.getPortfolioId(), false, connection);
        Set<Long> permitted = new LinkedHashSet<>();
        for (WorkflDocument document : filterDocuments(documents, portfolio, stepId, visibleOnly, signableOnly, context, connection)) {
            permitted.add(document.getId());
        }
        // The loop runs over the caller's ids, so their order is kept and duplicates stay
        // duplicated.
        for (Long id : documentIds) {
            if (permitted.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * The ids of the portfolio's documents that the step may see and sign, in document order.
     */
    public static Set<Long> collectDocumentIds(WorkflPortfolio portfolio, Long stepId, AppContext context, Connection connection)
            throws StatusException, SQLException {
        List<WorkflDocument> documents = new WorkflDocumentDao2(context, null).listByPortfolio(portfolio.getPortfolioId(), false, connection);
        Set<Long> ids = new LinkedHashSet<>();
        // Both visibility and signability are required here.
        for (WorkflDocument document : filterDocuments(documents, portfolio, stepId, true, true, context, connection)) {
            ids.add(document.getId());
        }
        return ids;
    }

    /**
     * The ids of the documents the signer may sign in the signer's portfolio step; all the
     * portfolio's documents for a signer without a step.
     */
    public static Set<Long> getSignerDocumentIds(WorkflPortfolio portfolio, WflPfStepSigner signer, AppContext context,
            Connection connection) throws StatusException, SQLException {
        // A null signer gives a null step, which keeps every document.
        return collectDocumentIds(portfolio, signer == null ? null : signer.getWorkflPfStepId(), context, connection);
    }

    /**
     * Writes one entry to the archive under a name not used before. A counter given by the caller
     * (the one returned for an earlier entry of the same document) is put into the name as is;
     * otherwise a name already taken is numbered from 1 on, for example "contract.pdf" becomes
     * "contract(1).pdf". For downloads the characters not allowed in file names are replaced
     * by "_".
     *
     * @return the counter put into the name, or null when the name is used unchanged
     */
    public static Integer addZipEntry(ZipOutputStream zipOut, String name, byte[] content, Integer counter,
            Set<String> entryNames, boolean isDownload) throws IOException {
        // A null or empty name becomes "document".
        String entryName = name == null || name.isEmpty() ? "document" : name;
        if (isDownload) {
            // Replaces \ / : * ? " < > | with "_". The taken names are compared after this, so
            // "a:b.pdf" and "a_b.pdf" clash.
            entryName = entryName.replaceAll("[\\\\/:*?\"<>|]", "_");
        }
        Integer usedCounter = counter;
        // A given counter numbers the name even when the plain name is still free.
        String candidate = usedCounter == null ? entryName : numberedName(entryName, usedCounter);
        // Counts up until the name is free. For example, with "a.pdf" and "a(1).pdf" taken,
        // "a.pdf" becomes "a(2).pdf" and 2 is returned.
        while (entryNames.contains(candidate)) {
            usedCounter = usedCounter == null ? 1 : usedCounter + 1;
            candidate = numberedName(entryName, usedCounter);
        }
        // Recorded before writing, so later calls with the same set see the name.
        entryNames.add(candidate);
        zipOut.putNextEntry(new ZipEntry(candidate));
        // Null content still writes an empty entry under the name.
        if (content != null) {
            zipOut.write(content);
        }
        zipOut.closeEntry();
        return usedCounter;
    }

    /**
     * Packs the parts of the portfolio that the selection names into one zip archive: the
     * documents the step may see (visibleOnly) and sign (signableOnly), their detached
     * signatures and, with addFiles, their original files. Every packed entry is added to
     * documentKeys. Null when nothing was selected or found.
     */
    public static GeneratedFile createZipFromPortfolio(Long portfolioId, Long stepId, WflPfStepSigner signer,
            DocumentSelection selection, boolean addFiles, boolean isDownload,
            Set<SourceKey<Long, String, ArchiveEntryType>> documentKeys, boolean visibleOnly, boolean signableOnly,
            AppContext context, Connection connection) throws StatusException, SQLException {
        List<GeneratedFile> files = collectFiles(portfolioId, stepId, signer, selection, addFiles, documentKeys,
                visibleOnly, signableOnly, context, connection);
        if (files.isEmpty()) {
            return null;
        }
        // For example, portfolio 42 gives "portfolio-42.zip".
        return new GeneratedFile("portfolio-" + portfolioId + ".zip", zip(files, isDownload));
    }

    /**
     * The parts of the portfolio that the selection names, one file each (see
     * {@link #createZipFromPortfolio}); only visible documents are taken.
     */
    public static List<GeneratedFile> createDocumentAndReportList(Long portfolioId, Long stepId, WflPfStepSigner signer,
            DocumentSelection selection, boolean addFiles, Set<SourceKey<Long, String, ArchiveEntryType>> documentKeys,
            AppContext context, Connection connection) throws StatusException, SQLException {
        // Visible documents only, with no signability check.
        return collectFiles(portfolioId, stepId, signer, selection, addFiles, documentKeys, true, false, context,
                connection);
    }

    /**
     * Like {@link #createZipFromPortfolio} for a download; with singleFileUnzipped a selection
     * that yields one file only is delivered as that file instead of an archive.
     */
    public static PortfolioDownload createZipFromPortfolioWithOptions(Long portfolioId, Long stepId,
            WflPfStepSigner signer, DocumentSelection selection, boolean addFiles, boolean singleFileUnzipped,
            Set<SourceKey<Long, String, ArchiveEntryType>> documentKeys, boolean isDownload, boolean visibleOnly,
            boolean signableOnly, AppContext context, Connection connection) throws StatusException, SQLException {
        List<GeneratedFile> files = collectFiles(portfolioId, stepId, signer, selection, addFiles, documentKeys,
                visibleOnly, signableOnly, context, connection);
        if (files.isEmpty()) {
            return null;
        }
        // The single file keeps its own name, and the download character replacement is not
        // applied to it.
        if (singleFileUnzipped && files.size() == 1) {
            return new PortfolioDownload(files.get(0).getName(), files.get(0).getData());
        }
        return new PortfolioDownload("portfolio-" + portfolioId + ".zip", zip(files, isDownload));
    }

    /**
     * All documents of the archived portfolio with their detached signatures as one zip archive.
     */
    public static HttpResponse createArchivedPortfolioZip(ArchPortfolio archivePortfolio, boolean replaceUnsafeFilenameChars,
            AppContext context, Connection connection) throws ErrorCodeException {
        // No step and no signer are passed, so every document of the portfolio is taken,
        // invalidated ones included. The key set is thrown away.
        DocumentSelection selection = new DocumentSelection();
        selection.setDocuments(true);
        selection.setSignatures(true);
        selection.setInvalidatedDocuments(true);
        try {
            List<GeneratedFile> files = collectFiles(archivePortfolio.getWorkflowPortfolioId(), null, null, selection,
                    false, new LinkedHashSet<>(), true, false, context, connection);
            // Unlike createZipFromPortfolio, an empty selection still yields an archive, with no
            // entries.
            return new HttpResponse(zip(files, replaceUnsafeFilenameChars),
                    "portfolio-" + archivePortfolio.getWorkflowPortfolioId() + ".zip");
        } catch (StatusException | SQLException e) {
            throw new ErrorCodeException("Cannot create the archive of portfolio " + archivePortfolio.getWorkflowPortfolioId()
                    + ": " + e.getMessage(), 500, e);
        }
    }

    /**
     * The sealed PDF documents (PAdES) or the detached signatures of the documents (CAdES) as one
     * zip archive.
     */
    public static HttpResponse createSealedDocumentsZip(SignResult result, boolean replaceUnsafeFilenameChars,
            SignatureType2 signatureType) throws ErrorCodeException {
        List<GeneratedFile> files = new ArrayList<>();
        // Records come first, then pages; equal names are numbered by zip.
        for (PdfDocument document : result.getRevisionRecords()) {
            files.add(new GeneratedFile(document.getLabel(), document.getRawBytes()));
        }
        for (HttpResponse signature : result.getRevisionPages()) {
            files.add(new GeneratedFile(signature.getFileName(), signature.getContent()));
        }
        try {
            return new HttpResponse(zip(files, replaceUnsafeFilenameChars), "sealed-documents.zip");
        } catch (StatusException e) {
            throw new ErrorCodeException("Cannot create the archive of the sealed documents: " + e.getMessage(), 500, e);
        }
    }

    private static List<GeneratedFile> collectFiles(Long portfolioId, Long stepId, WflPfStepSigner signer,
            DocumentSelection selection, boolean addFiles, Set<SourceKey<Long, String, ArchiveEntryType>> documentKeys,
            boolean visibleOnly, boolean signableOnly, AppContext context, Connection connection)
            throws StatusException, SQLException {
        List<GeneratedFile> files = new ArrayList<>();
        if (portfolioId == null || selection == null || !selection.hasSelection()) {
            return files;
        }
        // An explicit step wins over the signer's step.
        Long step = stepId != null ? stepId : (signer == null ? null : signer.getWorkflPfStepId());
        WorkflPortfolio portfolio = new WorkflPortfolio();
        portfolio.setId(portfolioId);
        List<WorkflDocument> documents = new WorkflDocumentDao2(context, null).listByPortfolio(portfolioId, true, connection);
        for (WorkflDocument document : filterDocuments(documents, portfolio, step, visibleOnly, signableOnly, context, connection)) {
            // A document counts as invalidated once getRevokedAt is set.
            boolean invalidated = document.getRevokedAt() != null;
            if (invalidated && !selection.isInvalidatedDocuments()) {
                continue;
            }
            String name = document.getDocumentName();
            // For each document the order is content, original file, then signature. A later entry
            // with an equal name is numbered by zip.
            if (selection.isDocuments()) {
                addFile(files, documentKeys, document.getId(), name, WorkflDocumentDao2.readDocumentData(document), ArchiveEntryType.DOCUMENT);
            }
            if (addFiles) {
                addFile(files, documentKeys, document.getId(), name, WorkflDocumentDao2.readOriginalData(document), ArchiveEntryType.ATTACHMENT);
            }
            if (selection.isSignatures()) {
                String signatureName = document.getSignatureName() != null ? document.getSignatureName() : name + ".p7s";
                addFile(files, documentKeys, document.getId(), signatureName, WorkflDocumentDao2.readSignatureData(document),
                        ArchiveEntryType.SIGNATURE_REPORT);
            }
        }
        return files;
    }

    private static void addFile(List<GeneratedFile> files, Set<SourceKey<Long, String, ArchiveEntryType>> documentKeys,
            Long documentId, String name, byte[] data, ArchiveEntryType type) {
        // Null or empty data adds neither a file nor a key, so documentKeys lists only the parts
        // that are packed.
        if (data == null || data.length == 0) {
            return;
        }
        files.add(new GeneratedFile(name, data));
        if (documentKeys != null) {
            // The key holds the name before zip replaces characters or adds numbers, so it can
            // differ from the entry name in the archive.
            documentKeys.add(new SourceKey<>(documentId, name, type));
        }
    }

    private static byte[] zip(List<GeneratedFile> files, boolean isDownload) throws StatusException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Names are compared exactly, so "A.pdf" and "a.pdf" both stay unnumbered.
        Set<String> entryNames = new HashSet<>();
        try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
            for (GeneratedFile file : files) {
                // No counter is passed, so only names that clash get numbered.
                addZipEntry(zipOut, file.getName(), file.getData(), null, entryNames, isDownload);
            }
            // The archive's closing data is written here and at close. Both happen before
            // toByteArray, so the returned bytes form a complete zip.
            zipOut.finish();
        } catch (IOException e) {
            throw new StatusException("Error creating zip archive: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    private static String numberedName(String name, int counter) {
        int dot = name.lastIndexOf('.');
        // Without a dot, or with the dot first, the number goes at the end: "contract" gives
        // "contract(1)" and ".profile" gives ".profile(1)". Otherwise it goes before the last dot:
        // "a.tar.gz" gives "a.tar(1).gz".
        if (dot <= 0) {
            return name + "(" + counter + ")";
        }
        return name.substring(0, dot) + "(" + counter + ")" + name.substring(dot);
    }

    private static Map<Long, WorkflPfDocAccess> loadRules(WorkflPortfolio portfolio, Long stepId, AppContext context,
            Connection connection) throws StatusException, SQLException {
        WorkflPfDocAccess example = new WorkflPfDocAccess();
        example.setPortfolioId(portfolio.getPortfolioId());
        example.setStepId(stepId);
        Map<Long, WorkflPfDocAccess> byDocument = new HashMap<>();
        // With two rules for one document, the last one read wins, as in filterDocuments.
        for (WorkflPfDocAccess rule : new DocAccessDao(context, null).findByExample(example, connection)) {
            byDocument.put(rule.getDocumentId(), rule);
        }
        return byDocument;
    }
}
