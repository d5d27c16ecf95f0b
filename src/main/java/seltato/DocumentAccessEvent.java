package seltato;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * A portfolio event that concerns some of its documents by id, such as an invalidation of these
 * documents: the history marks them as invalidated in its entry.
 */
public class DocumentAccessEvent extends PortfolioEvent2 {

    private static final long serialVersionUID = 1L;

    private final Set<Long> documentIds;

    public DocumentAccessEvent(WorkflPortfolio portfolio, int eventType, String note, Iterable<Long> documentIds) {
        super(portfolio, eventType, note, true);
        // Keeps the order of first appearance and drops duplicates and null ids. A null iterable
        // gives an empty set.
        Set<Long> ids = new LinkedHashSet<>();
        if (documentIds != null) {
            for (Long id : documentIds) {
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        // Wraps a private copy, so neither the caller nor a reader of the event can change the
        // ids.
        this.documentIds = Collections.unmodifiableSet(ids);
    }

    /**
     * The ids of the documents the event concerns; empty when it names none.
     */
    public Set<Long> getDocumentIds() {
        return documentIds;
    }
}
