/*
 * Carries one entry of a batch: the Batch passed to the constructor, an id, a label and a date.
 * The constructor does not add the item to that batch, so callers also call Batch.addItem.
 */
package seltato;

import java.util.Date;

/**
 * Transfer object for an item of a batch.
 *
 */
public class BatchItem extends TransferObject {

    private static final long serialVersionUID = 20220614001L;

    private Batch batch;

    private Long id;

    private String label;

    private Date date;

    public BatchItem(final Batch batch) {
        this.batch = batch;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

}
