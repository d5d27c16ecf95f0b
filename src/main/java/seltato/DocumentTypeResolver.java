package seltato;

/**
 * The kinds of revocation of a workflow document: each has the code stored with the revoked
 * document, the portfolio status recorded for the revocation and the key of the text that
 * describes a document revoked this way.
 */
public enum DocumentTypeResolver {

    /** Revoked for the time being; the revocation can be undone. */
    TEMPORARY("temporary", 52, "document.revoked.temporary"),
    /** Revoked for good. */
    PERMANENT("permanent", 53, "document.revoked.permanent");

    private final String code;
    private final int type;
    private final String messageKey;

    DocumentTypeResolver(String code, int type, String messageKey) {
        this.code = code;
        this.type = type;
        this.messageKey = messageKey;
    }

    /** The code stored with the revoked document. */
    public String getCode() {
        return code;
    }

    /** The portfolio status recorded when a document is revoked this way. */
    public int getType() {
        return type;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /**
     * The kind named by a request parameter: its code or constant name, in any case.
     *
     * @throws ErrorCodeException 400 when the value names no kind of revocation
     */
    public static DocumentTypeResolver parseType(String value) throws ErrorCodeException {
        if (value != null) {
            String v = value.trim();
            for (DocumentTypeResolver t : values()) {
                // Matches the code or the constant name, ignoring case and surrounding blanks. For
                // example, " Temporary " and "TEMPORARY" both give TEMPORARY.
                if (t.code.equalsIgnoreCase(v) || t.name().equalsIgnoreCase(v)) {
                    return t;
                }
            }
        }
        // Reached for null, blank and unknown values. The message holds the value as given.
        throw new ErrorCodeException("Unknown revocation type '" + value + "'.", 400);
    }

    /**
     * The kind of a stored revocation code.
     *
     * @throws ErrorCodeException when the code names no kind of revocation
     */
    public static DocumentTypeResolver resolve(String code) throws ErrorCodeException {
        // Stored codes go through the same lenient parsing, so a bad code also fails with 400.
        return parseType(code);
    }
}
