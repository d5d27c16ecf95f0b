package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        WorkflPfDocAccess example = new WorkflPfDocAccess();
        example.setPortfolioId(portfolio.getPortfolioId());
        example.setStepId(stepId);
        List<WorkflPfDocAccess> rules = new DocAccessDao(context, null).findByExample(example, connection);
        if (rules.isEmpty()) {
            result.addAll(documents);
            return result;
        }
        Map<Long, WorkflPfDocAccess> byDocument = new HashMap<>();
        for (WorkflPfDocAccess rule : rules) {
            byDocument.put(rule.getDocumentId(), rule);
        }
        for (T document : documents) {
            WorkflPfDocAccess rule = byDocument.get(document.getId());
            if (rule == null) {
                continue;
            }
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
        if (!requireAccessEnabled || documents == null || stepId == null) {
            return filterDocuments(documents, portfolio, stepId, visibleOnly, signableOnly, context, connection);
        }
        Map<Long, WorkflPfDocAccess> rules = loadRules(portfolio, stepId, context, connection);
        List<T> result = new ArrayList<>();
        for (T document : filterDocuments(documents, portfolio, stepId, visibleOnly, signableOnly, context, connection)) {
            WorkflPfDocAccess rule = rules.get(document.getId());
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
        if (documentIds == null || documentIds.isEmpty()) {
            return result;
        }
        List<WorkflDocument> documents = new WorkflDocumentDao2(context, null).listByPortfolio(portfolio.getPortfolioId(), false, connection);
        Set<Long> permitted = new LinkedHashSet<>();
        for (WorkflDocument document : filterDocuments(documents, portfolio, stepId, visibleOnly, signableOnly, context, connection)) {
            permitted.add(document.getId());
        }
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
        String entryName = name == null || name.isEmpty() ? "document" : name;
        if (isDownload) {
            entryName = entryName.replaceAll("[\\\\/:*?\"<>|]", "_");
        }
        Integer usedCounter = counter;
        String candidate = usedCounter == null ? entryName : numberedName(entryName, usedCounter);
        while (entryNames.contains(candidate)) {
            usedCounter = usedCounter == null ? 1 : usedCounter + 1;
            candidate = numberedName(entryName, usedCounter);
        }
        entryNames.add(candidate);
        zipOut.putNextEntry(new ZipEntry(candidate));
        if (content != null) {
            zipOut.write(content);
        }
        zipOut.closeEntry();
        return usedCounter;
    }

    private static String numberedName(String name, int counter) {
        int dot = name.lastIndexOf('.');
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
        for (WorkflPfDocAccess rule : new DocAccessDao(context, null).findByExample(example, connection)) {
            byDocument.put(rule.getDocumentId(), rule);
        }
        return byDocument;
    }
}
