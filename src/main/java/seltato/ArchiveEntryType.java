package seltato;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of entries a portfolio archive or mail holds. The numeric code is what the download
 * and e-mail histories store.
 */
public enum ArchiveEntryType {
    /**
     * The codes are stored in the histories, so an existing code must not change or be reused for
     * another type.
     */
    DOCUMENT(1),
    SIGNATURE_REPORT(2),
    WEB_FORM(3),
    ATTACHMENT(4);

    public final Integer code;

    ArchiveEntryType(int code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * The types whose entries stem from a stored portfolio document, so that the document's id
     * can be recorded in the histories.
     */
    public static Set<ArchiveEntryType> getSupportedTypes() {
        return Collections.unmodifiableSet(EnumSet.of(DOCUMENT, WEB_FORM));
    }

    /**
     * An unknown or null code gives null.
     */
    public static ArchiveEntryType fromCode(Integer code) {
        for (ArchiveEntryType t : values()) {
            if (t.code.equals(code)) return t;
        }
        return null;
    }
}
