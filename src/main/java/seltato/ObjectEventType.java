package seltato;

/**
 * The {@code enum} containing all the possible event types that could happen to a folder or document.
 * 
 */
public enum ObjectEventType {
    /**
     * Event IDs do not follow declaration order (DOC_UPLOADED is 3, NOTE_UPDATED is 27), so
     * ordinal() must never be used as the ID.
     */
    UPDATED(1, "50010975"),
    FOLDER_CREATED(2, "50010976"),
    RENAMED(4, "50010977"),
    MOVED(5, "50010978"),
    COPIED(6, "50010979"),
    /**
     * DELETED and MARK_DELETED share event ID 7 and the same code, so getEventId maps both to one
     * value.
     */
    DELETED(7, "50010980"),
    MARK_DELETED(7, "50010980"),
    RESTORED(8, "50010981"),
    
    SHARED(9, "50010982"),
    NOTE_ADDED(10, "50010983"),
    NOTE_DELETED(12, "50010984"),
    NOTE_UPDATED(27, "50010985"),
    
    @Deprecated
    ACCESS_LINK_CREATED(11, "50010986"),
    
    @Deprecated
    ACCESS_LINK_DELETED(18, "50010987"),
    
    DOC_UPLOADED(3, "50010988"),
    DOC_DELETED(13, "50010989"),
    DOC_RENAMED(14, "50010990"),
    DOC_RESTORED(15, "50010991"),
    DOC_MOVED(16, "50010992"),
    DOC_COPIED(17, "50010993"),
    DOC_NEW_VERSION(19, "50010994"),
    
    @Deprecated
    MSG_UPLOADED(20, "50010995"),
    
    @Deprecated
    MSG_DELETED(21, "50010996"),
    
    @Deprecated
    MSG_RESTORED(22, "50010997"),
    
    @Deprecated
    MSG_MOVED(23, "50010998"),
    
    @Deprecated
    MSG_COPIED(24, "50010999"),
    
    /**
     * The sharing invitation was accepted.
     */
    SHARING_ACCEPTED(25, "50011000"),
    
    /**
     * The sharing invitation was denied.
     */
    SHARING_DENIED(26, "50011001"),
    
    /**
     * A document was uploaded externally.
     */
    DOC_UPLOADED_EXTERNALLY(28, "50011002"),
    
    /**
     * The label of the document was changed.
     */
    LABEL_CHANGED(29, "50011003"),
    
    /**
     * The document was signed.
     */
    @Deprecated
    DOC_SIGNED(30, "50011004"),
    
    /**
     * A sharing on the folder or document was updated.
     */
    SHARING_UPDATED(31, null),
    
    /**
     * A sharing on the folder or document was deleted.
     */
    SHARING_DELETED(32, null),
    ;

    private final int eventId;
    /**
     * Null for SHARING_UPDATED and SHARING_DELETED, so code must not be assumed non-null.
     */
    private final String code;

    private ObjectEventType(final int eventId, final String code) {
        this.eventId = eventId;
        this.code = code;
    }

    /**
     * Widens the stored int to a boxed Long.
     */
    public Long getEventId() {
        return (long) this.eventId;
    }
    
}
