package seltato;

/**
 * The {@code enum} containing all the possible access rights to a folder or document.
 *
 */
public enum AccessRight {
    /**
     * The declared order fixes each constant's ordinal, so new rights belong at the end.
     */
    READ,
    WRITE,
    
    UPLOAD,
    DOWNLOAD,
    
    SHARE,
    DELETE,
}
