/*
 * Configures SHA3-224 for the Digest base by name, three object identifiers and an XML signature
 * URI.
 */
package seltato;

/**
 * SHA3-224 (FIPS 202).
 */
public class Sha3224Digest extends Digest {

    public Sha3224Digest() {
        super("SHA3-224", "2.16.840.1.101.3.4.2.7", "2.16.840.1.101.3.4.3.13", "2.16.840.1.101.3.4.3.9",
                "http://www.w3.org/2007/05/xmldsig-more#sha3-224", null);
    }
}
