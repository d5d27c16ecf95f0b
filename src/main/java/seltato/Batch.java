/*
 * Holds a batch id and an ordered list of BatchItem entries. The list starts empty and grows only
 * through addItem, and getItems returns that same list, so callers can change it directly.
 */
package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch transfer object.
 *
 */
public class Batch extends TransferObject {

    private static final long serialVersionUID = 20220614001L;

    private List<BatchItem> items = new ArrayList<>();

    private Long batchId;

    public List<BatchItem> getItems() {
        return this.items;
    }

    public void addItem(final BatchItem item) {
        this.items.add(item);
    }

    public Long getBatchId() {
        return this.batchId;
    }

    public void setBatchId(final Long batchId) {
        this.batchId = batchId;
    }

}
