package seltato;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A portfolio whose last step is done, with that step and the documents that are sealed or get
 * the protocol when the portfolio is finished.
 */
public class FinishedPortfolio {

    private final WorkflPortfolio portfolio;
    private final WorkflPfStep step;
    private final List<WorkflDocument> documents;

    public FinishedPortfolio(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents) {
        this.portfolio = portfolio;
        this.step = step;
        // A null list becomes an immutable empty list, so adding to getDocuments() then throws; a
        // given list is kept as is, not copied.
        this.documents = documents == null ? Collections.emptyList() : documents;
    }

    public static FinishedPortfolio create(WorkflPortfolio portfolio, WorkflPfStep step, List<WorkflDocument> documents) {
        return new FinishedPortfolio(portfolio, step, documents);
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public WorkflPfStep getStep() {
        return step;
    }

    /** The documents of the portfolio to seal; empty, never null. */
    public List<WorkflDocument> getDocuments() {
        // Returns the list held by this object, so changes through it show in later calls.
        return documents;
    }
}
