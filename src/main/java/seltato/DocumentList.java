package seltato;

import java.util.ArrayList;
import java.util.Collection;

import welroren.workflow.bo.WorkflDocument;

/**
 * The documents of a portfolio, as a list that can be kept in a cache of its own value type.
 */
public class DocumentList extends ArrayList<WorkflDocument> {

    private static final long serialVersionUID = -2913436411563094822L;

    public DocumentList(Collection<? extends WorkflDocument> documents) {
        // Copies the elements; later changes to the source do not show. A null collection throws.
        super(documents);
    }

    public static DocumentList fromList(Collection<? extends WorkflDocument> documents) {
        return new DocumentList(documents);
    }
}
