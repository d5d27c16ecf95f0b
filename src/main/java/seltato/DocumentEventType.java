package seltato;

/**
 * The {@code enum} containing all the possible event types that could happen to a document.
 * 
 */
public enum DocumentEventType {
    UPLOADED(1, "50011003"),
    
    /**
     * DELETED and MARK_DELETED share event ID 2 and the same code, so getEventId cannot tell them
     * apart.
     */
    DELETED(2, "50011004"),
    MARK_DELETED(2, "50011004"),
    
    RESTORED(3, "50011005"),
    MOVED(4, "50011006"),
    COPIED(5, "50011007"),
    SENT(6, "50011008"),
    RENAMED(7, "50011009"),
    DETACHED(8, "50011010"),
    
    NOTE_ADDED(9, "50011011"),
    NOTE_DELETED(10, "50011012"),
    /**
     * IDs do not follow declaration order (15 is here), so ordinal() must never stand in for the
     * event ID.
     */
    NOTE_UPDATED(15, "50011013"),
    
    @Deprecated
    ACCESS_LINK_CREATED(11, "50011014"),
    @Deprecated
    ACCESS_LINK_DELETED(12, "50011015"),
    
    DOWNLOADED(13, "50011016"),
    NEW_VERSION(14, "50011017"),
    
    
    VIEWED(16, "50011018"),
    UPLOADED_EXTERNALLY(17, "50011019"),
    DOWNLOADED_EXTERNALLY(18, "50011020"),
    
    LABEL_CHANGED(19, "50011021"),
    
    @Deprecated
    SIGNED(20, "50011022"),
    
    @Deprecated
    QUAL_SIGNED(21, "50011023"),
    
    /**
     * The document was shared.
     */
    SHARED(22, "50011024"),
    
    /**
     * The sharing invitation was accepted.
     */
    SHARING_ACCEPTED(23, "50011025"),
    
    /**
     * The sharing invitation was denied.
     */
    SHARING_DENIED(24, "50011026"),
    
    /**
     * A sharing on the document was updated.
     */
    SHARING_UPDATED(25, null),
    
    /**
     * A sharing on the document was deleted.
     */
    SHARING_DELETED(26, null),
    ;

    private final int eventId;
    /**
     * Null for SHARING_UPDATED and SHARING_DELETED, so code must not be assumed non-null.
     */
    private final String code;

    private DocumentEventType(final int eventId, final String code) {
        this.eventId = eventId;
        this.code = code;
    }

    /**
     * Widens the stored int to a boxed Long.
     */
    public Long getEventId() {
        return (long) eventId;
    }
}
