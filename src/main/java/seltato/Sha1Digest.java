/*
 * Configures SHA-1 for the Digest base by its name, object identifiers and XML signature URI.
 */
package seltato;

/**
 * SHA-1 (FIPS 180-4).
 */
public class Sha1Digest extends Digest {

    public Sha1Digest() {
        super("SHA-1", "1.3.14.3.2.26", "1.2.840.113549.1.1.5", "1.2.840.10045.4.1",
                "http://www.w3.org/2000/09/xmldsig#sha1", null);
    }
}
