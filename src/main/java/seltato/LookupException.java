package seltato;

import welroren.bo.BoErrorType;

/**
 * Thrown when a business object does not pass its validation before a database access, e.g. a
 * required attribute is missing or a value is too long. The program also names it LookupException.
 */
public class LookupException extends DeprecatedBase {

    private static final long serialVersionUID = 100011L;

    private final String attributeName;
    private final BoErrorType errorType;
    private final int maxLength;

    public LookupException(Entity bo, String message) {
        super(message);
        this.context = bo;
        this.attributeName = null;
        this.errorType = null;
        // A value of -1 means no length limit applies.
        this.maxLength = -1;
    }

    /**
     * @param bo the object that failed the validation
     * @param attributeName the attribute that was refused
     * @param errorType why it was refused
     */
    public LookupException(Entity bo, String attributeName, BoErrorType errorType) {
        this(bo, attributeName, errorType, -1);
    }

    /**
     * @param maxLength the allowed maximum length of the attribute
     */
    public LookupException(Entity bo, String attributeName, BoErrorType errorType, int maxLength) {
        // With maxLength 30 the message ends in " (30)". A negative maxLength adds nothing, so the
        // message is just "attribute: errorType".
        super(attributeName + ": " + errorType + (maxLength < 0 ? "" : " (" + maxLength + ")"));
        this.context = bo;
        this.attributeName = attributeName;
        this.errorType = errorType;
        this.maxLength = maxLength;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public BoErrorType getErrorType() {
        return errorType;
    }
}
