package seltato;

import welroren.bo.BoErrorType;

/**
 * Thrown by the validation of a business object whose attribute is missing or does not fit.
 */
public class LookupException extends AccessException {

    private static final long serialVersionUID = 100011L;

    public LookupException(Entity bo, String message) {
        super(bo, message);
    }

    public LookupException(Entity bo, String attributeName, BoErrorType errorType) {
        super(bo, attributeName, errorType);
    }

    public LookupException(Entity bo, String attributeName, BoErrorType errorType, int maxLength) {
        super(bo, attributeName, errorType, maxLength);
    }
}
