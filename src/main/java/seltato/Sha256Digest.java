/*
 * Configures SHA-256 for the Digest base by its name, object identifiers and XML signature URI.
 */
package seltato;

/**
 * SHA-256 (FIPS 180-4).
 */
public class Sha256Digest extends Digest {

    public Sha256Digest() {
        super("SHA-256", "2.16.840.1.101.3.4.2.1", "1.2.840.113549.1.1.11", "1.2.840.10045.4.3.2",
                "http://www.w3.org/2001/04/xmlenc#sha256", null);
    }
}
