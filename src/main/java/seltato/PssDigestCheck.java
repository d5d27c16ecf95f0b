package seltato;

/**
 * The signature scheme RSASSA-PSS (RFC 8017); the catalogue sets it no end.
 */
public class PssDigestCheck extends ExtDigestCheck {

    /**
     * The second argument is null because the catalogue sets no end for RSASSA-PSS.
     */
    public PssDigestCheck() {
        super("RSASSA-PSS", null);
    }
}
