package welroren.bo;

/**
 * Why a business object attribute was refused by the validation.
 */
public enum BoErrorType {
    /** the attribute is null */
    ATTRIBUTE_IS_NULL,
    /** the string is longer than its column */
    STRING_TOO_LONG,
    /**
     * Adding or reordering constants changes the ordinal of every later one, and with it their
     * compareTo order.
     */
    REQUIRED,
    MISSING,
    MISSING_VALUE,
    VALUE_REQUIRED,
    MANDATORY,
    /** the attribute is null */
    ah,
    TOO_LONG,
    VALUE_TOO_LONG,
    /** the value is too long */
    ai
}
