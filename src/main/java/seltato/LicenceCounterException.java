package seltato;

/**
 * Exception thrown if something based on the licence was processed that exceeds the licensed amount
 */
public class LicenceCounterException extends Exception {

    private static final long serialVersionUID = -1726262408334959867L;

    /**
     * Only a message is kept. Unlike ContingentException, there is no code and no replacements.
     */
    public LicenceCounterException(String s) {
        super(s);
    }
}
