package seltato;

/**
 * Thrown when an attribute name is not an attribute of a business object or its value cannot be
 * set.
 */
public class AnnotationFieldException extends DeprecatedBase {

    private static final long serialVersionUID = 100012L;

    private final String fieldName;

    public AnnotationFieldException(String fieldName, Entity bo) {
        super("Attribute \"" + fieldName + "\" of " + (bo == null ? null : bo.getClass().getName()));
        this.fieldName = fieldName;
        this.context = bo;
    }

    public String getFieldName() {
        return fieldName;
    }
}
