package seltato;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A document to be signed with its signers; the portfolio and step it belongs to are null for a
 * document that is signed outside a workflow.
 */
public class SignDocumentEntry {

    private final WorkflPortfolio portfolio;

    private final WorkflPfStep step;

    private final WorkflDocument document;

    /**
     * Starts empty, but the setter may replace it with any list; the getter hands out the live
     * list.
     */
    private List<WorkflowSigner> signatures = new ArrayList<>();

    /**
     * Portfolio and step are null for a document signed outside a workflow.
     */
    public SignDocumentEntry(WorkflPortfolio portfolio, WorkflPfStep step, WorkflDocument document) {
        this.portfolio = portfolio;
        this.step = step;
        this.document = document;
    }

    public WorkflDocument getDocument() {
        return document;
    }

    public List<WorkflowSigner> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<WorkflowSigner> signatures) {
        this.signatures = signatures;
    }
}
