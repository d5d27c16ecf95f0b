package seltato;

/**
 * A group of a contact directory, offered as a list of signers: the group (fromId), its directory (toId), its name (label), the directory name (note), whether all its members must sign (flag) and its entries (items).
 */
public class SignerListTO extends TransferObject {

    private static final long serialVersionUID = 1L;

    private Long fromId;
    private Long toId;
    private String label;
    private String note;
    private Boolean flag;
    private java.util.List<Long> items;

    public Long getFromId() {
        return fromId;
    }

    /**
     * Unlike setId, this setter takes null, so only this setter can clear the group id.
     */
    public void setFromId(Long fromId) {
        this.fromId = fromId;
    }

    public Long getToId() {
        return toId;
    }

    /**
     * Unlike setContactDirectoryId, this setter takes null.
     */
    public void setToId(Long toId) {
        this.toId = toId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Boolean getFlag() {
        return flag;
    }

    /**
     * Unlike setAllMustSign, this setter takes null, which isAllMustSign then reads as false.
     */
    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public java.util.List<Long> getItems() {
        // The stored list itself is returned, so changes to it change this object.
        return items;
    }

    public void setItems(java.util.List<Long> items) {
        this.items = items;
    }

    /** The id of the contact directory group. */
    public Long getContactDirGroupId() {
        return fromId;
    }

    /**
     * Same as {@link #setFromId(Long)}, so the id of a copied group lands here. Like the other
     * setters under a group's attribute name, it leaves the value alone where it is given none: a
     * transfer object made from a map is handed null for every name the map lacks, in no fixed
     * order, and would lose the value set under its own name.
     */
    public void setId(Long id) {
        if (id != null) {
            this.fromId = id;
        }
    }

    /** Same as {@link #getToId()}, so that a group made from this carries its directory. */
    public Long getContactDirectoryId() {
        return toId;
    }

    /** Same as {@link #getLabel()}, so that a group made from this carries its name. */
    public String getName() {
        return label;
    }

    /** Same as {@link #setToId(Long)}, so the directory of a copied group lands here. */
    public void setContactDirectoryId(Long contactDirectoryId) {
        if (contactDirectoryId != null) {
            this.toId = contactDirectoryId;
        }
    }

    /** Same as {@link #getItems()}: the entries of the group, as the group list reads them. */
    public java.util.List<Long> getContactDirEntryIds() {
        return items;
    }

    /** Same as {@link #getFlag()}, false where not set, as the group list reads it. */
    public boolean isAllMustSign() {
        // Both null and false give false.
        return Boolean.TRUE.equals(flag);
    }

    /** Same as {@link #setFlag(Boolean)}, so the sign flag of a copied group lands here. */
    public void setAllMustSign(Boolean allMustSign) {
        if (allMustSign != null) {
            this.flag = allMustSign;
        }
    }

    /** Same as {@link #setLabel(String)}, so the name of a copied group lands here. */
    public void setName(String name) {
        if (name != null) {
            this.label = name;
        }
    }
}
