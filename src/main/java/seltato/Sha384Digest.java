/*
 * Configures SHA-384 for the Digest base by name, three object identifiers and an XML signature
 * URI.
 */
package seltato;

/**
 * SHA-384 (FIPS 180-4).
 */
public class Sha384Digest extends Digest {

    public Sha384Digest() {
        super("SHA-384", "2.16.840.1.101.3.4.2.2", "1.2.840.113549.1.1.12", "1.2.840.10045.4.3.3",
                "http://www.w3.org/2001/04/xmldsig-more#sha384", null);
    }
}
