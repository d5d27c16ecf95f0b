package seltato;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Views of the documents of a portfolio (as one step may see them), as a list that can be kept in
 * a cache of its own value type.
 */
public class DocumentViewList extends ArrayList<WorkflDocumentView> {

    private static final long serialVersionUID = 6402775164383620583L;

    public DocumentViewList(Collection<? extends WorkflDocumentView> documents) {
        super(documents);
    }

    /**
     * Same as the constructor. The elements are copied into a new list, so later changes to the
     * given collection do not show.
     */
    public static DocumentViewList fromList(Collection<? extends WorkflDocumentView> documents) {
        return new DocumentViewList(documents);
    }
}
