package seltato;

import java.util.List;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * A portfolio event that names the documents it concerns, so the history logs these documents
 * instead of reading the portfolio's documents from the database.
 */
public class DocumentListEvent extends PortfolioEvent2 {

    private static final long serialVersionUID = 1L;

    private final List<?> documents;

    public DocumentListEvent(WorkflPortfolio portfolio, int eventType, String note, List<?> documents) {
        super(portfolio, eventType, note, true);
        // The list is kept as given, may be null, and changes made by the caller show through
        // getDocuments.
        this.documents = documents;
    }

    public List<?> getDocuments() {
        return documents;
    }
}
