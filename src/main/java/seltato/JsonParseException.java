package seltato;

/**
 * Thrown when a text is no well-formed JSON. The offset is the character position of the error.
 */
public class JsonParseException extends JsonTypeException {

    private static final long serialVersionUID = 1L;

    private final int offset;

    public JsonParseException(String message, int offset) {
        // The offset is part of the message, so getMessage already names the position.
        super(message + " at offset " + offset);
        this.offset = offset;
    }

    public int getErrorOffset() {
        return offset;
    }
}
