package seltato;

/**
 * A session that works with the card in a reader: it names the reader
 * and resumes its work with the card when asked to.
 */
public interface CardSessionListener {

    /**
     * @return the card reader of the session, null if none is in use
     */
    CardReader2 getCardReader();

    /**
     * Resumes the work of the session with its card.
     */
    void resumeCardSession();
}
