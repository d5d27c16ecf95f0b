package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
}
