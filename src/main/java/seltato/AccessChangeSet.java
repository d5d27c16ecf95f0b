package seltato;

import java.util.List;

import welroren.workflow.bo.DataItemAccess;

/**
 * The data item accesses to add to and remove from user groups in one change. A null list means
 * no change of that kind.
 */
public class AccessChangeSet {

    private List<DataItemAccess> inserts;

    private List<DataItemAccess> deletes;

    /**
     * @return the accesses to store, or null
     */
    public List<DataItemAccess> getAdded() {
        // Returns the list given to setInserts.
        return inserts;
    }

    public void setInserts(List<DataItemAccess> inserts) {
        this.inserts = inserts;
    }

    /**
     * @return the accesses to delete, or null
     */
    public List<DataItemAccess> getRemoved() {
        // Returns the list given to setDeletes.
        return deletes;
    }

    public void setDeletes(List<DataItemAccess> deletes) {
        this.deletes = deletes;
    }
}
