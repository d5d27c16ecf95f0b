package seltato;

/**
 * The signature scheme RSASSA-PKCS1-v1_5 of a certificate signature (RFC 8017); the catalogue sets it no end.
 */
public class Pkcs1DigestCheck extends ExtDigestCheck {

    public Pkcs1DigestCheck() {
        // As the class comment says, no end is set for this scheme, so the second argument is
        // null.
        super("RSASSA-PKCS1-v1_5", null);
    }
}
