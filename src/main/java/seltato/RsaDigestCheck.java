package seltato;

/**
 * The signature scheme RSASSA-PKCS1-v1_5 of an RSA signature in CMS (RFC 8017); the catalogue sets it no end.
 */
public class RsaDigestCheck extends ExtDigestCheck {

    public RsaDigestCheck() {
        // The null argument leaves the scheme without an end, as stated above.
        super("RSASSA-PKCS1-v1_5", null);
    }
}
