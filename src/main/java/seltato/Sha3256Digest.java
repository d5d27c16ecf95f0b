/*
 * Configures SHA3-256 for the Digest base by name, three object identifiers and an XML signature
 * URI.
 */
package seltato;

/**
 * SHA3-256 (FIPS 202).
 */
public class Sha3256Digest extends Digest {

    public Sha3256Digest() {
        super("SHA3-256", "2.16.840.1.101.3.4.2.8", "2.16.840.1.101.3.4.3.14", "2.16.840.1.101.3.4.3.10",
                "http://www.w3.org/2007/05/xmldsig-more#sha3-256", null);
    }
}
