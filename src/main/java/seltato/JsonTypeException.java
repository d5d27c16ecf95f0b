package seltato;

/**
 * Thrown when a JSON member or value does not have the type asked for.
 */
public class JsonTypeException extends AuthException2 {

    private static final long serialVersionUID = 1L;

    /**
     * JsonParseException extends this class, so catching this also catches parse errors.
     */
    public JsonTypeException(String message) {
        super(message);
    }
}
