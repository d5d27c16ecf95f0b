package seltato;

import java.util.List;

import welroren.workflow.bo.ProcessAccess;

/**
 * The process accesses to add to and remove from user groups in one change. A null list means no
 * change of that kind.
 */
public class ProcessAccessChangeSet {

    /**
     * Set through setInserts, read through getAdded.
     */
    private List<ProcessAccess> inserts;

    /**
     * Set through setDeletes, read through getRemoved.
     */
    private List<ProcessAccess> deletes;

    /**
     * @return the accesses to store, or null
     */
    public List<ProcessAccess> getAdded() {
        // This is the stored list itself, so changes made by the caller show in this change set.
        return inserts;
    }

    public void setInserts(List<ProcessAccess> inserts) {
        this.inserts = inserts;
    }

    /**
     * @return the accesses to delete, or null
     */
    public List<ProcessAccess> getRemoved() {
        return deletes;
    }

    public void setDeletes(List<ProcessAccess> deletes) {
        this.deletes = deletes;
    }
}
