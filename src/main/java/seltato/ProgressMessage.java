package seltato;

/**
 * A message that a sign unit shows on the progress display of a batch signature.
 */
public class ProgressMessage {

    /**
     * May be null, and toString then returns null too.
     */
    private final String text;

    /**
     * @param text the text of the message
     */
    public ProgressMessage(String text) {
        this.text = text;
    }

    /**
     * @return the text of the message
     */
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
