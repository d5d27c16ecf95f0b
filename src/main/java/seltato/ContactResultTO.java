package seltato;

/**
 * A contact found for a user: the entry fields, its directory (contactId), the user it names (userId) and, for each field the profile of that user hides, a flag.
 */
public class ContactResultTO extends ContactEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Both setContactDirEntryId and setId write this field, so the later call wins.
     */
    private Long contactDirEntryId;
    private Long accountId;
    /**
     * setContactDirectoryId also writes this field.
     */
    private Long contactId;
    /**
     * setUserIdId also writes this field.
     */
    private Long userId;
    /**
     * These flags stay null until set, and the getters return null as it is, so check for null
     * before unboxing.
     */
    private Boolean enabled;
    private Boolean hidden;
    private Boolean blocked;
    private Boolean revoked;
    private Boolean signed;
    private Boolean deleted;
    private Boolean archived;

    /** The id of the contact directory entry. */
    public Long getContactDirEntryId() {
        return contactDirEntryId;
    }

    public void setContactDirEntryId(Long contactDirEntryId) {
        this.contactDirEntryId = contactDirEntryId;
    }

    /** Same as {@link #setContactDirEntryId(Long)}, so the id of a copied entry lands here. */
    public void setId(Long id) {
        this.contactDirEntryId = id;
    }

    /** The account (user id) owning the directory of the entry. */
    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(Boolean blocked) {
        this.blocked = blocked;
    }

    public Boolean getRevoked() {
        return revoked;
    }

    public void setRevoked(Boolean revoked) {
        this.revoked = revoked;
    }

    public Boolean getSigned() {
        return signed;
    }

    public void setSigned(Boolean signed) {
        this.signed = signed;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    /** Same as {@link #setContactId(Long)}: the contact directory of the entry. */
    public void setContactDirectoryId(Long contactDirectoryId) {
        this.contactId = contactDirectoryId;
    }

    /** Same as {@link #setUserId(Long)}: the user the entry names. */
    public void setUserIdId(Long userIdId) {
        this.userId = userIdId;
    }

}
