package seltato;

/**
 * All fields start null. Section.findItem matches itemId with equals, so an item without an id is
 * never found.
 */
public class Item extends TransferObject {

    private String label;

    private Long itemId;

    private String value;

    private String hint;

    /**
     * @return the label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(final String label) {
        this.label = label;
    }

    public Long getItemId() {
        return this.itemId;
    }

    public void setItemId(final Long itemId) {
        this.itemId = itemId;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return this.value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(final String value) {
        this.value = value;
    }

    /**
     * @return the hint
     */
    public String getHint() {
        return this.hint;
    }

    /**
     * @param hint the hint to set
     */
    public void setHint(final String hint) {
        this.hint = hint;
    }

}
