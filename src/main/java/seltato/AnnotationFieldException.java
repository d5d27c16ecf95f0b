package seltato;

/**
 * Thrown when an attribute name is not an attribute of a business object or its value cannot be
 * set.
 */
public class AnnotationFieldException extends DeprecatedBase {

    private static final long serialVersionUID = 100012L;

    private final String fieldName;

    public AnnotationFieldException(String fieldName, Entity bo) {
        // A null business object gives "of null" in the message instead of an exception.
        super("Attribute \"" + fieldName + "\" of " + (bo == null ? null : bo.getClass().getName()));
        this.fieldName = fieldName;
        // context is a field inherited from the superclass.
        this.context = bo;
    }

    /**
     * Whether the SOAP handler's WSDL answer is switched off; the settings have no switch for it,
     * so it is always given.
     */
    public static boolean isDisabled() {
        return false;
    }

    public String getFieldName() {
        return fieldName;
    }
}
