package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * One signer of a document in a sign entry: whether it seals for the organisation, and the
 * appearances of its signature (where and how it shows on the pages).
 */
public class WorkflowSigner {

    private final boolean seal;

    private final List<DocumentInfo> appearances;

    public WorkflowSigner(boolean seal, List<DocumentInfo> appearances) {
        this.seal = seal;
        // A null list becomes a new empty list, so getAppearances never returns null. A given list
        // is kept as it is, not copied.
        this.appearances = appearances == null ? new ArrayList<>() : appearances;
    }

    public boolean isSeal() {
        return seal;
    }

    public List<DocumentInfo> getAppearances() {
        return appearances;
    }
}
